/*
 * Reads one token from a Statement's text, between s.pos and s.end. scan records the token's
 * start, kind and delimiter character and moves s.pos past it. The kind depends on the character
 * found and on the kinds of s.express and s.copula. Several cases report an Error and then call
 * scan again to continue.
 */
package sav.session;

import sav.outfit.Fielder;
import sav.outfit.Lexis;

class Token implements Lexis {
    char delimiter;
    String text;
    int start;
    int kind;
Token(Statement s) {
      super();
      this.text=s.text; this.scan(s);
  }

Token(String text, int start, int kind, char delimiter) {
      super(); this.text=text;
     this.start=start; this.kind=kind; this.delimiter=delimiter;
  }

/**
 * XORs each character with a key that repeats every five positions, so applying it twice returns
 * the input.
 */
private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for(int i = 0; i < length; i ++) {
            int idx = i;
            char c = chars[idx];
            switch(i % 5) {
                case 0:
                    c = (char)(c ^ 8);
                    break;
                case 1:
                    c = (char)(c ^ 62);
                    break;
                case 2:
                    c = (char)(c ^ 35);
                    break;
                case 3:
                    c = (char)(c ^ 94);
                    break;
                default:
                    c = (char)(c ^ 32);
                    break;
            }
            chars[idx] = c;
        }
        return new String(chars);
    }

// Skips white space, reads the next token of the statement and sets its kind and delimiter.
void scan(Statement s) {
      char c; char nextchar; Fielder scn; int typeval;
      int last;
        last = s.end;

      // When only white space remains, the token becomes kind 25 with delimiter ';' and s.pos
      // stops at the end of the text.
      scn=new Fielder(this.text,s.pos,last); this.start=scn.passSpace(); if(this.start>=last) {
        this.kind=25; this.delimiter=';'; s.pos=this.start; return;} 

      c=this.text.charAt(this.start);
      // In an expression of kind 6 or less, a line break ends the statement at the break with an
      // Error, unless the next character is a closing bracket or '>'.
      if (s.express.kind <= 6 && scn.nl >= 0 
                && c != ']' && c != '}' && c != ')' && c != '>')  {
        this.start=scn.nl; new Error(s, this.start, xorDecode(""));
        this.kind=25; this.delimiter=';'; s.pos=this.start+1; s.end=s.pos;
        return;
      }
      if(c==';' || c=='>') {
        this.kind=25; this.delimiter=';'; s.pos=this.start+1; s.end=s.pos;
        return;
      }

      // Letters get typeval 5 unless Flags.debug is set. Other characters take their index in a
      // lookup string, and characters not found in it also get 5.
      if(((c>='a'&&c<='z')||(c>='A'&&c<='Z')) && !Flags.debug) {
        typeval=5;
      } else { typeval=xorDecode("").indexOf(c); if(typeval<0) {
        typeval=5; } }

      if(typeval<=5) {
        // A character equal to the delimiter of a one-character expression is reported as an Error
        // and skipped, and scanning resumes at the next position.
        if(s.express.kind!=-10 && (s.express.end-s.express.start==1) && (s.express.token.delimiter==c)) {
            new Error(s, this.start, new StringBuffer(xorDecode("")).append(c).append(xorDecode("")).toString());
            s.pos = this.start + 1;
            scan(s);
            return;
        }
        // Kinds up to 5 become kind 6 and leave s.pos at the token start. Higher kinds consume one
        // character.
        this.kind=6; s.pos=this.start; if(Flags.debug) { this.kind=typeval; s.pos=this.start+1; }
      } else {
        this.kind=typeval; s.pos=this.start+1; }

    this.delimiter=c;
    // Cases that break out of this labeled block end below with an Error, kind 15 and delimiter
    // ':'.
    misplaced: {
    switch (typeval) {
            case 0: {
                if(s.express.kind==-10) return;
                if(this.start+1<last && !Flags.debug) {
                    nextchar=this.text.charAt(this.start+1);
                } else {
                    nextchar=';';
                }
                // Case 0 is rejected only when a letter or quote follows it; any other following
                // character ends the token normally.
                if((nextchar>='a'&&nextchar<='z')||(nextchar>='A'&&nextchar<='Z')||nextchar=='\''||nextchar=='"') {
                    break misplaced;
                }
                return;
            }
            case 1:
                if(s.express.kind>=2 && s.express.kind<=5) return;
                break misplaced;
            case 2: case 3: case 4: case 5:
                if(s.express.kind!=5 && s.express.kind!=-10) {
                    if(s.express.kind==1) {
                        if(Options.strict) {
                            new Error(s, this.start, xorDecode(""));
                            this.kind=15; this.delimiter=':';
                        }
                        return;
                    }
                    break misplaced;
                }
                return;
            case 7: case 8:
                if(s.express.kind==-10) return;
                s.pos=s.pos-1;
                if(Flags.debug) break;
                break misplaced;
            case 9:
                break;
            case 10: case 11: case 12:
                this.kind = 25;
                return;
            case 13: case 14: case 15:
                return;
            case 16: case 17: case 18: case 19:
                 {
                 // Cases 16 to 19 look past white space at the next character, treating end of
                 // text or a line break as ';'. For case 16, a following ':' is reported as an
                 // Error and scanning continues.
                 scn = new Fielder(text, s.pos, last);
                 s.pos = scn.passSpace();
                if(s.pos==last && !Flags.debug) {
                    nextchar=';';
                } else if(scn.nl >= 0) {
                    s.pos=scn.nl;
                    nextchar=Flags.debug?text.charAt(s.pos):';';
                } 
                else {
               nextchar = text.charAt(s.pos); } if (typeval == 16)  {
                       if(nextchar != ':')  { return; }
                       new Error(s, this.start, xorDecode(""));
                       scan(s); if(!Flags.debug) { return; }
                   } 
                 // In an expression of kind -10 or 1, the token becomes kind 17 when there is no
                 // copula or the copula's kind is 7, 8, 9 or 21 and above.
                 if(((s.express.kind==-10)||(s.express.kind==1))
                  && (s.copula==null || s.copula.kind>=21
                              || s.copula.kind==7
                              || s.copula.kind==8 || s.copula.kind==9))  { this.kind=17; } 
            return;
                 }
            case 22: case 23: {
            // A line break found before the token ends the statement there with an Error, the same
            // way as the check at the top of scan.
            if(scn.nl>=0)  {
                this.start=scn.nl;
                 new Error(s, this.start, xorDecode(""));
                this.kind=25;
                this.delimiter=';';
                s.pos=this.start+1;
                s.end=s.pos;
                return;
    }

            scn=new Fielder(text, s.pos, last);
            s.pos=scn.passSpace();

           if (s.pos==last && !Flags.debug)  {
            nextchar=';';
        }
           else if (scn.nl >= 0)  {
               s.pos=scn.nl;
               nextchar=Flags.debug?text.charAt(s.pos):';';
           }
                else nextchar = text.charAt(s.pos); 

            if(s.express.kind==-10
                    && (s.copula==null || s.copula.kind>=22
                              || s.copula.kind==7
                              || s.copula.kind==8 || s.copula.kind==9))  { 
                this.kind=21; if(!Flags.debug) { return; } 
                }

            if((nextchar==';')||(nextchar=='>')||(nextchar==',')||(nextchar==')')||(nextchar==']')||nextchar=='}') {
                            this.kind=20;
                        } 
            return ;
            }
            case 24:
                return;
            default:
                break misplaced;
    }
        // Reached through a plain break, that is case 9, or cases 7 and 8 when Flags.debug is set.
        // Unless the copula has kind 12 or the expression has kind 0, the token becomes kind 12
        // with delimiter ')' and s.pos steps back one position.
        if((s.copula!=null && s.copula.kind==12) || s.express.kind==0)  { return; } 
        this.kind=12; this.delimiter=')'; s.pos=s.pos-1; return;
    }
    new Error(s, this.start, xorDecode("")); this.kind=15; this.delimiter=':';
}
}
