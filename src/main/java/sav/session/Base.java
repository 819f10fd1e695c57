package sav.session;

import java.io.IOException;
import java.util.Vector;

import sav.outfit.TextUtil;

// Class: Base

public class Base extends ClassNavigation {

  Database db;

  Base(Session session)
  {
    this.db = session.db;
    cursor = session.db.root;
  }


  Zdd getCursor()
  {
    return cursor;
  }






  // Current node name.

  public String path()
  {
    return cursor.getName();
  }


  // Absolute current node key.

  public String absolutePath()
  {
    return cursor.getKey();
  }


  // Extension of class.

  public BaseExtension be()
  {
    BaseExtension extension = new BaseExtension(this);
    extension.setCategory(category);
    return extension;
  }


  // Size of column header.
  // Cursor moved, returned to original.

  public int headerSize(String session) throws IOException
  {
    cursor.change(Session.parseExpression(xorDecode("")));
    cursor.pushLevel(56);
    cursor.change(Session.parseExpression(session));
    cursor.pushLevel(57);

    cursor.change(Session.parseExpression(xorDecode("")));

    Expr match = cursor.current();

    cursor.reset();

    return match.getIndex() + 1;
  }


  // Column header.
  // Cursor moved, returned to original.

  public String[] header(String session) throws IOException
  {
    Expr classExpr = Session.parseExpression(session).current();

    cursor.change(Session.parseExpression(xorDecode("")));
    cursor.pushLevel(56);
    cursor.change(classExpr);
    cursor.pushLevel(57);

    Expr termExpr = cursor.current();

    if (termExpr == null)
    {
      cursor.reset();
      return new String[0];
    }


    String[] columns = new String[termExpr.getIndex() + 1];

    columns[0] = classExpr.toString();

    cursor.pop();
    cursor.pushLevel(56);

    Expr key = cursor.current();

    while (key != null)
    {
      cursor.change(key);
      cursor.pushLevel(57);

      int n = cursor.current().getIndex();

      cursor
        .pop()
        .pop();

      columns[n] = key.toString();

      key = cursor.next();
    }

    cursor.reset();

    return columns;
  }


  // Class profile for line.
  // Cursor moved, returned to original.

  public String[] row(String session, String[] header) throws IOException
  {
    if (header.length == 0)
    {
      return new String[0];
    }

    String[] row = new String[header.length];

    Expr classExp = Session.parseExpression(session);

    cursor.change(classExp);

    if (session.endsWith(""))
    {
      cursor.pushLevel(56);
    }

    if (!cursor.isTerminal())
    {
      cursor.reset();
      return row;
    }


    String value = TextUtil.classValue(session, header[0]);

    if (value != null)
    {
      row[0] = value;
    }


    cursor.pushLevel(57);

    for (int j = 1; j < header.length; ++j)
    {
      String s = header[j];

      cursor.change(Session.parseExpression(s));
      cursor.pushLevel(56);

      Expr expression = cursor.current();

      StringBuffer value1 = new StringBuffer();

      while (expression != null)
      {
        if (row[j] == null)
        {
          row[j] = expression.toString();
        }
        else
        {
          value1.append("" + expression.toString());
        }

        expression = cursor.next();
      }

      if (value1.length() > 0)
      {
        row[j] += value1;
      }

      cursor.pop()
        .pop();
    }

    cursor.reset();

    return row;
  }


  // Selected row.
  // Cursor moved, returned to original.

  public String[] row(String session) throws IOException
  {
    String[] header = header(session);

    if (header.length == 0)
    {
      return new String[0];
    }

    String[] row = new String[header.length];

    Expr classExpr = Session.parseExpression(session);

    cursor.change(classExpr);

    if (session.endsWith(""))
    {
      cursor.pushLevel(56);
    }

    if (!cursor.isTerminal())
    {
      cursor.reset();
      return row;
    }


    Expr lowerBound = Session.parseExpression(session).getLowerBound();
    String value = lowerBound.toString();
    row[0] = value;


    cursor.pushLevel(57);

    for (int j = 1; j < header.length; ++j)
    {
      String s = header[j];

      cursor.change(Session.parseExpression(s));
      cursor.pushLevel(56);

      Expr expression = cursor.current();

      StringBuffer value1 = new StringBuffer();

      while (expression != null)
      {
        if (row[j] == null)
        {
          row[j] = expression.toString();
        }
        else
        {
          value1.append("" + expression.toString());
        }

        expression = cursor.next();
      }

      if (value1.length() > 0)
      {
        row[j] += value1;
      }

      cursor.pop()
        .pop();
    }

    cursor.reset();

    return row;
  }



  // Attribute value.
  // Cursor moved, returned to original.

  public String attrValue(String base, String attr) throws IOException
  {
    return attrValue(base, attr, category);
  }

  // Attribute value.
  // Cursor moved, returned to original.

  String attrValue(String base, String attr, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(57);

    cursor.change(Session.parseExpression(attr));
    cursor.pushLevel(56);


    Expr match = cursor.seekFirst(category);

    cursor.reset();

    if (match == null)
    {
      return null;
    }
    else
    {
      return match.toString();
    }
	     
  }


  // Attribute test.
  // Cursor moved, returned to original.

  public boolean hasAttr(String base) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(57);

    boolean nonEmpty = cursor.isEmpty();

    cursor.reset();

    return nonEmpty;
  }


  // Attribute values.
  // Cursor moved, returned to original.

  public Vector attrValues(String base, String attr) throws IOException
  {
    return attrValues(base, attr, category);
  }

  // Attribute values.
  // Cursor moved, returned to original.

  Vector attrValues(String base, String attr, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(57);

    if (attr != null)
    {
      cursor.change(Session.parseExpression(attr));
      cursor.pushLevel(56);
    }

    int size = (int) cursor.countLevel(category);

    Vector vector = new Vector(size);

    Expr match = cursor.seekFirst(category);

    while (match != null)
    {
      vector.add(match.toString());
      match = cursor.advance(category);
    }

    cursor.reset();

    return vector;
  }


  // Number of attribute values.
  // Cursor moved, returned to original.

  public int attrSize(String base, String attr) throws IOException
  {
    return attrSize(base, attr, category);
  }

  // Number of attribute values.
  // Cursor moved, returned to original.

  int attrSize(String base, String attr, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(57);

    if (attr != null)
    {
      cursor.change(Session.parseExpression(attr));
      cursor.pushLevel(56);
    }

    int size = (int) cursor.countLevel(category);

    cursor.reset();

    return size;
  }


  // Attribute values in array.
  // Cursor moved, returned to original.

  public String[] attrArray(String base, String attr) throws IOException
  {
    return attrArray(base, attr, category);
  }

  // Attribute values in array.
  // Cursor moved, returned to original.

  String[] attrArray(String base, String attr, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(57);

    if (attr != null)
    {
      cursor.change(Session.parseExpression(attr));
      cursor.pushLevel(56);
    }

    int size = (int) cursor.countLevel(category);

    String[] vector = new String[size];

    Expr match = cursor.seekFirst(category);

    int k = 0;

    while (match != null && k != size)
    {
      vector[k++] = match.toString();
      match = cursor.advance(category);
    }

    cursor.reset();

    return vector;
  }


  // Literal attribute value.
  // Cursor moved, returned to original.

  public String attrTerm(String base, String attr) throws IOException
  {
    String value = attrValue(base, attr, 45);

    if (value == null)
    {
      return null;
    }
    else
    {
      if (value.startsWith(""))
      {
        return value.substring(1, value.length() - 1);
      }
      else
      {
        return value;
      }
    }
	     
  }


  // First of attribute values.
  // Cursor moved, returned to original.

  public String attrFirst(String base, String attr) throws IOException
  {
    return attrFirst(base, attr, category);
  }

  // First of attribute values.
  // Cursor moved, returned to original.

  String attrFirst(String base, String attr, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(57);

    cursor.change(Session.parseExpression(attr));
    cursor.pushLevel(56);

    Expr match = cursor.seekFirst(category);

    cursor.reset();

    if (match == null)
    {
      return null;
    }
    else
    {
      return match.toString();
    }
	     
  }


  // Attribute value that next has checked one.
  // Cursor moved, returned to original.

  public String attrNext(String base, String attr, String attrValue) throws IOException
  {
    return attrNext(base, attr, attrValue, category);
  }

  // Attribute value that next has checked one.
  // Cursor moved, returned to original.

  String attrNext(String base, String attr, String attrValue, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(56);

    cursor.change(Session.parseExpression(attr));
    cursor.pushLevel(56);

    Expr match = null;

    if (attrValue == null)
    {
      match = cursor.seekFirst(category);
    }
    else
    {
      cursor.getMatch(Session.parseExpression(attrValue));
      match = cursor.advance(category);
    }

    cursor.reset();

    if (match == null)
    {
      return null;
    }
    else
    {
      return match.toString();
    }
	     
  }


  // Last of attribute values.
  // Cursor moved, returned to original.

  public String attrLast(String base, String attr) throws IOException
  {
    return attrLast(base, attr, category);
  }

  // Last of attribute values.
  // Cursor moved, returned to original.

  String attrLast(String base, String attr, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(57);

    cursor.change(Session.parseExpression(attr));
    cursor.pushLevel(56);

    Expr match = cursor.seekLast(category);

    cursor.reset();

    if (match == null)
    {
      return null;
    }
    else
    {
      return match.toString();
    }
	     
  }


  // Attribute value that back has checked one.
  // Cursor moved, returned to original.

  public String attrBack(String base, String attr, String attrValue) throws IOException
  {
    return attrBack(base, attr, attrValue, category);
  }

  // Attribute value that back has checked one.
  // Cursor moved, returned to original.

  String attrBack(String base, String attr, String attrValue, int category) throws IOException
  {
    cursor.change(Session.parseExpression(base));
    cursor.pushLevel(56);

    cursor.change(Session.parseExpression(attr));
    cursor.pushLevel(56);

    Expr match = null;

    if (attrValue == null)
    {
      match = cursor.seekLast(category);
    }
    else
    {
      cursor.getMatch(Session.parseExpression(attrValue));
      match = cursor.retreat(category);
    }

    cursor.reset();

    if (match == null)
    {
      return null;
    }
    else
    {
      return match.toString();
    }
	     
  }


  // Modifiable database.

  public boolean isModifiable()
  {
    return cursor.isOpen();
  }


  // Close database.

  public void close() throws IOException
  {
    cursor.closeStore();
  }



  // Decodes a string by XOR with a repeating five-value key.

  private static String xorDecode(String input)
  {
    char[] out = input.toCharArray();

    for (int i = 0; i < out.length; i++)
    {
      out[i] ^= (char) add[i % add.length];
    }

    return new String(out);
  }

  private static int [] add =
  {
    53, 82, 84, 46,

    83
  };

}
