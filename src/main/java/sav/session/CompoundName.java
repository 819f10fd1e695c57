package sav.session;

import java.util.StringTokenizer;

import sav.exception.NonRecognizableConnectException;
import sav.exception.NonRecognizableNameException;
import sav.exception.NonRecognizableNumberException;

class CompoundName implements Cloneable {
  String text;
  int cachedIndex;
  String label;
  ValueChain root;
  int separatorCount;
  ValueChain lowerRest;
  ValueChain lowerBound;
  ValueChain upperBound;
  ValueChain upperRest;
  boolean marked;

  /**
   * Forms an empty sequence.
   */
  CompoundName() {
    cachedIndex = -1;
    root = new ValueChain(0);
  }

  /**
   * Forms a copy of an existing clue sequence.
   * 
   * @param head head of the sequence to be copied.
   */
  CompoundName(ValueChain head) {
    cachedIndex = -1;
    root = (ValueChain) head.clone();
    normalize(root);
    separatorCount = computeWeight(root);
  }

  /**
   * Forms a sequence from another sequence.
   * 
   * @param head head of the sequence to be formed.
   * @param shared indicates whether the new sequence can share the chain on which the new
   *        sequence is based.
   */
  CompoundName(ValueChain head, boolean shared) {
    cachedIndex = -1;
    if (shared) {
      root = head;
      if (Flags.alternate) {
        root = (ValueChain) head.clone();
      }
    } else
      root = (ValueChain) head.clone();
    normalize(root);
    separatorCount = computeWeight(root);
  }

  /**
   * Forms a sequence from a string.
   * 
   * @param str the string from which the clue sequence is to be formed.
   */
  CompoundName(String str) {
    cachedIndex = -1;
    parse(str);
  }

  /**
   * Parses a string and forms a sequence from it.
   * 
   * @param str the string to be parsed.
   * @throws NonRecognizableNameException if the string is too long.
   */
  void parse(String str) {
    if (str == null || str.equals("")) {
      root = new ValueChain(0);
      return;
    }
    int i = str.length();
    if (i > PN.MAX_NAME_LENGTH)
      throw new NonRecognizableNameException(new StringBuffer(unscramble(""))
          .append(PN.MAX_NAME_LENGTH).append("").toString());
    boolean isPrefix = false;
    char c = str.charAt(0);
    if (c == '$' && i > 1) {
      char next = str.charAt(1);
      if (next >= '0' && next <= '9') {
        isPrefix = true;
      }
    } else if (c == '#' && i > 1) {
      isPrefix = true;
    }
    if (isPrefix) {
      parsePrefixed(str);
      if (!Flags.alternate) {
        return;
      }
    }
    parseIdentifier(str);
  }

  /**
   * Forms a sequence from an index with an empty label.
   * 
   * @param cindex the index.
   */
  CompoundName(int cindex) {
    this(cindex, "");
  }

  /**
   * Forms a sequence from an index and a label.
   * 
   * @param cindex the index.
   * @param label the label.
   */
  CompoundName(int cindex, String label) {
    cachedIndex = -1;
    setIndexed(cindex, label);
  }

  /**
   * Forms a sequence from a string, optionally preceded by $ or #.
   * 
   * @param str the string from which the clue sequence is to be formed.
   * @param flag a boolean value indicating whether the string is intended to be optionally preceded
   *        by $ or #.
   */
  CompoundName(String str, boolean flag) {
    cachedIndex = -1;
    parseFlagged(str, flag);
  }

  /**
   * Parses a string, optionally preceded by $ or #.
   * 
   * @param str the string to be parsed.
   * @param flag a boolean value indicating whether the string is intended to be optionally preceded
   *        by $ or #.
   * @throws NonRecognizableNameException if the string is too long.
   */
  void parseFlagged(String str, boolean flag) {
    if (str.length() > PN.MAX_NAME_LENGTH)
      throw new NonRecognizableNameException(new StringBuffer(unscramble(""))
          .append(PN.MAX_NAME_LENGTH).append("").toString());
    if (flag) {
      parsePrefixed(str);
      if (!Flags.alternate) {
        return;
      }
    }
    parseIdentifier(str);
  }

  /**
   * Parses a string possibly preceded by $ or #.
   * 
   * @param str the string to be parsed.
   */
  void parsePrefixed(String str) {
    char c = 0;
    if (str.length() > 0) {
      c = str.charAt(0);
    }
    if (c == '$') {
      parseNumeric(str.substring(1));
      ValueChain dc1 = new ValueChain(0);
      dc1.next = root;
      root = dc1;
      root.next.value = 34; // '"'
      if (!Flags.alternate) {
        return;
      }
    }
    if (c == '#') {
      parseNumeric(str.substring(1));
      if (!Flags.alternate) {
        return;
      }
    }
    parseNumeric(str);
  }

  /**
   * Parses a numeric form forming a clue sequence.
   * 
   * @param str the string to be parsed.
   */
  void parseNumeric(String str) {
    String s = "";
    int sep;
    int index;
    int i = str.length();
    if (i == 0)
      throw new NonRecognizableNumberException(unscramble(""));
    sep = str.lastIndexOf('.');
    if (sep == 0) {
      throw new NonRecognizableNumberException(unscramble(""));
    }
    if (sep > 0) {
      s = str.substring(sep + 1);
      if (Flags.alternate) {
        sep = i;
      }
    } else {
      sep = i;
    }
    try {
      index = Integer.parseInt(str.substring(0, sep));
    } catch (NumberFormatException ex) {
      throw new NonRecognizableNumberException(new StringBuffer(
          String.valueOf(ex.getMessage())).append(
          unscramble("")).
          append(Integer.MAX_VALUE).append("").toString());
    }
    setIndexed(index, s);
  }

  /**
   * Forms a sequence consisting of an index and a label.
   * 
   * @param cindex the index.
   * @param label the label.
   * @throws NonRecognizableNumberException if the index is out of range or the label is invalid.
   */
  void setIndexed(int cindex, String label) {
    int i;
    char ac[] = label.toCharArray();
    // trailing zeros of the label are dropped
    for (i = ac.length; i > 0 && ac[i - 1] == '0'; i--) {
    }
    if (i > 0) {
      if (i > 6) {
        throw new NonRecognizableNumberException(unscramble(""));
      }
      for (int k = 0; k < i; k++) {
        if ((ac[k] < '0' || ac[k] > '9')) {
          throw new NonRecognizableNumberException(unscramble(""));
        }
      }
      label = new String(ac, 0, i);
    } else
      label = ""; 
    if (cindex > Integer.MAX_VALUE || cindex < 0) {
      throw new NonRecognizableNumberException(unscramble(""));
    }
    cachedIndex = cindex;
    this.label = label;
    root = new ValueChain(0);
    root.next = new ValueChain(cindex, 31, 5);
    root.next.value = 37; // '%'
    if (i > 0)
      root.last().next = new ValueChain(35, ac, i, 31);
  }

  /**
   * Parses an identifier forming a clue sequence.
   * 
   * @param str the string to be parsed.
   */
  void parseIdentifier(String str) {
    int code = 0;
    text = str;
    char c = '\0';
    int i = str.length();
    if (i > 0)
      c = str.charAt(0);
    if (c == '\'') {
      if (i == 1) {
        text = unscramble("");
      } else
        if (str.charAt(i - 1) != '\'') {
          text = new StringBuffer(String.valueOf(str)).append('\'').toString();
          if (Flags.alternate)
            str = str.substring(0, i - 1);
        } else
          str = str.substring(0, i - 1);
      code = 36;
    } else if (c == '$') {
      int j = 1;
      for (; j < i; j++) {
        c = str.charAt(j);
        if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z'))
          break;
      }
      if (j == i) {
        code = 34;
      }
    }
    buildFromCodes(code, str);
  }

  /**
   * Builds a sequence from a string of character codes.
   * 
   * @param code the kind of the string: 36 for a quoted string, 34 for a $-name, 0 otherwise.
   * @param str the input string.
   */
  void buildFromCodes(int code, String str) {
    ValueChain opcell = root = new ValueChain(0);
    Tokenizer tokenizer = new Tokenizer(str, code);
    while (tokenizer.hasMore()) {
      int cd = tokenizer.next();
      ValueChain dc = new ValueChain(cd);
      opcell.next = dc;
      opcell = opcell.next;
      int i = tokenizer.start;
      switch (cd) {
      case 35: // '#'
      case 38: // '&'
      case 39: // '\''
      {
        // runs of blanks are collapsed to a single one
        int j = '!';
        while (i < tokenizer.pos) {
          char c = str.charAt(i++);
          if (c > ' ' || j > ' ') {
            opcell.next = new ValueChain(c & 31);
            opcell = opcell.next;
            j = c;
          }
        }
        break;
      }

      case 40: // '('
      case 41: // ')'
      {
        int k = 1040;
        if (cd == 41) {
          k = 1072;
        }
        while (i < tokenizer.pos) {
          char c = str.charAt(i++);
          opcell.next = new ValueChain(c - k);
          opcell = opcell.next;
        }
        break;
      }

      case 42: // '*'
      case 43: // '+'
      case 44: // ','
      case 45: // '-'
        while (i < tokenizer.pos) {
          char c = str.charAt(i++);
          switch (cd) {
          default:
            break;

          case 45: // '-'
            opcell.next = new ValueChain((c >> 15) & 31);
            opcell = opcell.next;
            // fall through

          case 44: // ','
            opcell.next = new ValueChain((c >> 10) & 31);
            opcell = opcell.next;
            // fall through

          case 43: // '+'
            opcell.next = new ValueChain((c >> 5) & 31);
            opcell = opcell.next;
            break;

          case 42: // '*'
            break;
          }
          opcell.next = new ValueChain(c & 31);
          opcell = opcell.next;
        }
        break;

      default:
        break;
      }
    }
  }

  public String toString() {
    if (text == null)
      text = renderTree(root);
    return text;
  }

  /**
   * Renders a chain as text.
   * 
   * @param head the head of the chain to be rendered.
   */
  static String renderTree(ValueChain head) {
    if (head.next == null) {
      return "";
    }
    // first pass: an upper bound of the text length
    int i = 0;
    for (ValueChain ac = head.next; ac != null; ac = ac.next) {
      if (ac.value == 37) { // '%'
        while (ac.next != null && ac.next.value <= 31) {
          ac = ac.next;
        }
        i += PN.MAX_NUMBER_LENGTH + 1;
        continue;
      }
      i++;
      if (ac.value == 36 || ac.value == 35) {
        i++;
      }
    }
    char ac1[] = new char[i];
    int j = 0;
    int lastOpcode = 39;
    boolean dw = false;
    boolean sw = false;
    for (ValueChain ac = head.next; ac != null; ac = ac.next) {
      int opcode = ac.value;
      if (opcode > 31) {
        if (opcode > 45) {
          if (dw) {
            ac1[j++] = '"';
            dw = false;
          } else if (sw) {
            ac1[j++] = '\'';
            sw = false;
          }
          if (opcode == 56) // ':'
            ac1[j++] = ':';
          lastOpcode = 39;
          continue;
        }
        if (opcode == 33) { // '!'
          ac1[j++] = ' ';
        } else if (opcode == 36) { // '$'
          ac1[j++] = '\'';
          sw = true;
        } else if (opcode == 37) { // '%'
          if (j > 0 && ac1[j - 1] == ' ') {
            ac1[j++] = '#';
          }
        } else if (opcode == 34) { // '"'
          ac1[j++] = '$';
        }
        lastOpcode = opcode;
        continue;
      }
      switch (lastOpcode) {
      case 35: // '#'
        ac1[j] = (char) (32 | ac.value);
        if (ac1[j++] == '\'' && !dw) {
          sw = true;
        }
        break;

      case 37: // '%'
      {
        int number = ac.value;
        while (ac.next != null && ac.next.value <= 31) {
          ac = ac.next;
          number = number << 5 | ac.value;
        }
        String s = Integer.toString(number);
        int length = s.length();
        s.getChars(0, length, ac1, j);
        j += length;
        if (ac.next != null && ac.next.value == 35) {
          ac1[j++] = '.';
        }
        break;
      }

      case 38: // '&'
        ac1[j++] = (char) (64 | ac.value); // '@'
        break;

      case 39: // '\''
        ac1[j++] = (char) (96 | ac.value); // '`'
        break;

      case 40: // '('
        ac1[j++] = (char) (1040 + ac.value);
        break;

      case 41: // ')'
        ac1[j++] = (char) (1072 + ac.value);
        break;

      case 45: // '-'
        ac1[j] |= (char) (ac.value << 15);
        ac = ac.next;
        // fall through

      case 44: // ','
        ac1[j] |= (char) (ac.value << 10);
        ac = ac.next;
        // fall through

      case 43: // '+'
        ac1[j] |= (char) (ac.value << 5);
        ac = ac.next;
        // fall through

      case 42: // '*'
        ac1[j] |= (char) ac.value;
        j++;
        break;

      default:
        break;
      }
    }
    if (dw) {
      ac1[j++] = '"';
    } else if (sw) {
      ac1[j++] = '\'';
    }
    return String.valueOf(ac1, 0, j);
  }

  /**
   * Drops repeated opcodes, inserts opcode 39 before data following an opcode above 45, and
   * stores the number of 56 opcodes in the head.
   */
  static void normalize(ValueChain ac) {
    if (ac.value >= 0)
      return;
    int i = 0;
    int opcode = -1;
    ValueChain ac1 = ac;
    ValueChain ac2 = ac1.next;
    while (ac2 != null) {
      if (ac2.value == opcode) {
        ac1.next = ac2.next;
      } else {
        ac1 = ac2;
        if (ac2.value > 31) {
          if (ac2.value <= 45) {
            opcode = ac2.value;
          } else {
            if (ac2.value == 56) // ':'
              i++;
            if (ac2.next == null) {
              break;
            }
            if (ac2.next.value <= 31) {
              opcode = 39;
              ValueChain rest = ac2.next;
              ac1.next = new ValueChain(opcode); // '\''
              ac1 = ac1.next;
              ac1.next = rest;
            } else {
              opcode = -1;
            }
          }
        }
      }
      ac2 = ac1.next;
    }
    ac.value = i;
  }

  static int computeWeight(ValueChain ac) {
    normalize(ac);
    return ac.value;
  }

  boolean matches(CompoundName other) {
    return root.matches(other.root);
  }

  int getIndex() {
    if (cachedIndex >= 0)
      return cachedIndex;
    label = ""; 
    ValueChain ac = root.next;
    if (ac != null && ac.value == 37) { // '%'
      cachedIndex = ac.readBits(31, 5);
      ac = ac.next;
      while (ac != null && ac.value != 35) {
        ac = ac.next;
      }
      if (ac == null) {
        return cachedIndex;
      }
      StringBuffer stringbuffer = new StringBuffer();
      for (ValueChain ac1 = ac.next; ac1 != null && ac1.value <= 31; ac1 = ac1.next) {
        stringbuffer.append((char) (0x20 | ac1.value));
      }
      label = stringbuffer.toString();
      return cachedIndex;
    } else {
      return -1;
    }
  }

  String getLabel() {
    getIndex();
    return label;
  }

  boolean isNumbered() {
    if (root.next == null || root.next.value != 37) { // '%'
      return false;
    }
    return true;
  }

  boolean isPrefixed() {
    if ((root.next != null && root.next.value == 34) || // '"'
        (root.next != null && root.next.value == 35 && // '#'
        root.next.next != null && root.next.next.value == 34)) { // '"'
      return true;
    }
    return false;
  }

  boolean isLiteral() {
    if (root.next == null || root.next.value != 36) { // '$'
      return false;
    }
    return true;
  }

  boolean isVariable() {
    if (root.next == null || root.next.value != 34) { // '"'
      return false;
    }
    return true;
  }

  boolean isEmpty() {
    if (root.next == null) {
      return true;
    }
    return false;
  }

  boolean isPlain() {
    if (root.next == null || root.next.value > 37) { // '%'
      return false;
    }
    return true;
  }

  boolean isCompound() {
    return !isPlain();
  }

  CompoundName getUpperBound() {
    if (separatorCount == 0)
      return this;
    if (upperBound == null)
      computeBounds();
    return new CompoundName(upperBound);
  }

  CompoundName getUpperRest() {
    if (separatorCount == 0)
      return null;
    if (upperRest == null)
      computeBounds();
    return new CompoundName(upperRest);
  }

  CompoundName getLowerBound() {
    if (separatorCount == 0)
      return this;
    if (lowerBound == null)
      computeBounds();
    return new CompoundName(lowerBound);
  }

  CompoundName getLowerRest() {
    if (separatorCount == 0)
      return null;
    if (lowerRest == null)
      computeBounds();
    return new CompoundName(lowerRest);
  }

  void computeBounds() {
    if (separatorCount == 0) {
      lowerBound = root;
      upperBound = root;
      return;
    }
    int i = 0;
    ValueChain ac = root;
    for (; ac.next != null; ac = ac.next) {
      if (ac.next.value != 56) { // ':'
        continue;
      }
      i++;
      if (i == 1) {
        ValueChain ac1 = ac.next;
        ac.next = null;
        upperBound = new ValueChain(0);
        upperBound.copyFrom(root);
        upperRest = new ValueChain();
        upperRest.copyFrom(ac1);
        ac.next = ac1;
      }
      if (i == separatorCount)
        break;
    }
    ValueChain dc = ac.next;
    ac.next = null;
    lowerRest = new ValueChain(root.value - 1);
    lowerRest.copyFrom(root);
    ac.next = dc;

    ac = ac.next;
    lowerBound = new ValueChain(0);
    lowerBound.next = ac.next;
  }

  CompoundName(CompoundName first, int opcode, CompoundName second) {
    cachedIndex = -1;
    connect(first, opcode, second);
  }

  void connect(CompoundName first, int opcode, CompoundName second) {
    String s;
    if (opcode == 56) { // ':'
      s = ""; 
    } else
      if (opcode == 33) { // '!'
      s = " ";
    } else
      throw new NonRecognizableConnectException();
    if (first.text != null && second.text != null) {
      text = (new StringBuffer(String.valueOf(first.text)).
          append(s).append(second.text)).toString();
    } else
      text = null;
    ValueChain ac = new ValueChain(first.root.value + second.root.value);
    ValueChain left = first.root;
    ValueChain last = ac.copyFrom(first.root);
    last.next = new ValueChain(opcode);
    last.next.copyFrom(second.root);
    separatorCount = first.separatorCount + second.separatorCount;
    root = ac;
    if (opcode == 56) { // ':'
      root.value++;
      separatorCount++;
      if (root.value == 0) {
        upperBound = root;
        upperRest = second.root;
      }
      if (second.root.value == 0) {
        lowerBound = second.root;
        lowerRest = left;
      }
    }
  }

  CompoundName(String str, char separator) {
    cachedIndex = -1;
    String sep = new String(new char[] {
      separator
    });
    int opcode;
    if (separator == ' ') {
      opcode = 33; // '!'
    } else
      if (separator == ':') {
      opcode = 56; // '8'
    } else
      throw new NonRecognizableNameException();
    java.util.StringTokenizer stringTokenizer = new StringTokenizer(str, sep);
    boolean first = true;
    while (stringTokenizer.hasMoreTokens()) {
      String s = stringTokenizer.nextToken();
      if (first) {
        parse(s);
        first = false;
      } else {
        connect(this, opcode, new CompoundName(s));
      }
    }
  }

  int firstIndex() {
    return indexAt(0);
  }

  int indexAt(int n) {
    int i = -1;
    int j = 0;
    ValueChain ac = root.next;
    while (true) {
      if (ac == null) {
        return -1;
      }
      if (ac.value > 31)
        i = ac.value;
      if (j++ == n)
        return i;
      ac = ac.next;
    }
  }

  char firstChar() {
    if (text != null) {
      return text.charAt(0);
    } else {
      return firstCharOf(root);
    }
  }

  static char firstCharOf(ValueChain chain) {
    ValueChain ac = chain.next;
    if (ac == null)
      return '\0';
    int opcode = ac.value;
    if (opcode == '"')
      return '$';
    if (opcode == '$')
      return '\'';
    if (opcode == '%')
      return '#';
    if (opcode == '8')
      return ':';
    ValueChain ac1 = new ValueChain(0);
    ac1.next = new ValueChain(opcode);
    ac1.next.next = new ValueChain(ac.next.value);
    return renderTree(ac1).charAt(0);
  }

  static String tryParse(String s, boolean flag) {
    try {
      CompoundName name = new CompoundName(s, flag);
      if (name.isNumbered()) {
        return name.toString();
      }
    } catch (NonRecognizableNumberException ex) {
    }
    return null;
  }

  static String parseOrNull(String str) {
    CompoundName name = new CompoundName(str);
    if (name.isNumbered()) {
      return name.toString();
    } else {
      return null;
    }
  }

  static boolean isValid(String str) {
    return parseOrNull(str) != null;
  }

  static boolean isVariableName(String str) {
    int i = str.length();
    if (i == 0) {
      return false;
    }
    if (str.charAt(0) != '$' || i == 1) {
      return false;
    }
    for (int j = 1; j < i; j++) {
      char c = str.charAt(j);
      if (c < 'A' || c > 'Z' && c < 'a' || c > 'z') {
        return false;
      }
    }
    return true;
  }

  String toRawString() {
    StringBuffer stringbuffer = new StringBuffer();
    for (ValueChain ac = root.next; ac != null; ac = ac.next) {
      stringbuffer.append(ac.value);
      if (ac.next != null)
        stringbuffer.append("");
    }
    return stringbuffer.toString();
  }

  /**
   * Compares this clue sequence first-by-weight and then graphically with a given clue sequence.
   * 
   * @param other the specified clue sequence.
   * @return the result of the comparison.
   */
  int compareTo(CompoundName other) {
    CompoundName name1 = this;
    CompoundName name2 = other;
    while (true) {
      if (name1 == null) {
        return -1;
      }
      if (name2 == null) {
        return 1;
      }
      int weight1 = name1.getWeight();
      int weight2 = name2.getWeight();
      if (weight1 == 0 && weight2 == 0)
        return name1.compareStructure(name2);
      int i = name1.getUpperBound().compareStructure(name2.getUpperBound());
      if (i != 0)
        return i;
      name1 = name1.getUpperRest();
      name2 = name2.getUpperRest();
    }
  }

  /**
   * Returns the weight of this clue sequence.
   * 
   * @return the weight of this clue sequence.
   */
  int getWeight() {
    return computeWeight(root);
  }

  /**
   * Makes a structural comparison of this clue sequence with another given clue sequence.
   * 
   * @param other the given clue sequence.
   * @return the result of the comparison.
   */
  int compareStructure(CompoundName other) {
    ValueChain chain1 = root;
    ValueChain chain2 = other.root;
    ValueChain node1 = chain1.findBefore(37);
    ValueChain node2 = chain2.findBefore(37);
    if (node1 != null || node2 != null) {
      if (node1 != null)
        chain1 = chain1.copyUntil(node1);
      if (node2 != null)
        chain2 = chain2.copyUntil(node2);
      int i;
      if ((i = chain1.compareWith(chain2)) != 0 || node1 == node2)
        return i;
      if (node1 != null && node2 == null)
        return 1;
      if (node1 == null && node2 != null)
        return -1;
      chain1 = node1;
      chain2 = node2;
    }
    int j = chain1.size();
    int k = chain2.size();
    int l = (j != k) ? ((j < k) ? -1 : 1) : chain1.compareWith(chain2);
    if (l == 0 && node1 != node2) {
      if (node1 != null && node2 == null)
        return 1;
      if (node1 == null && node2 != null)
        return -1;
      return node1.compareWith(node2);
    }
    return l;
  }

  boolean hasSpacePrefix() {
    if (text == null) {
      toString();
    }
    return text.startsWith(new StringBuffer(String.valueOf(ObjectCell.tag)).append(" ").toString());
  }

  /**
   * Returns a copy of this sequence that is marked (a value found where no member of the level
   * ends).
   */
  CompoundName withMark() {
    CompoundName name = new CompoundName(root, true);
    name.marked = true;
    return name;
  }

  boolean isMarked() {
    return marked;
  }

  /**
   * Tells whether the annotations of this name are not to be followed (only a marked name).
   */
  boolean isFinal() {
    return marked;
  }

  /**
   * Returns the key under which the numbering of this handle is kept: the index of a numbered
   * name, otherwise the part before the first separator.
   */
  CompoundName getIndexHandle() {
    return isNumbered() ? new CompoundName(getIndex()) : getUpperBound();
  }

  /**
   * Reverses the XOR scrambling of an embedded string.
   */
  private static String unscramble(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 72;
        break;
      case 1:
        key = 56;
        break;
      case 2:
        key = 2;
        break;
      case 3:
        key = 120;
        break;
      default:
        key = 121;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
