package sav.session;

import java.io.IOException;
import java.util.Vector;

import sav.outfit.ZC;

// Class: Base

public class Base extends ClassNavigation {

  ExpressionEditor db;

  Base(Session session)
  {
    this.db = session.db;
    ass = session.db.buffer;
  }


  Zdd getCursor()
  {
    return ass;
  }






  // Current node name.

  public String path()
  {
    return ass.getName();
  }


  // Absolute current node key.

  public String absolutePath()
  {
    return ass.getKey();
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

  public int headerSize(String classPath) throws IOException
  {
    ass.change(Session.cnc(xorDecode("")));
    ass.pushLevel(56);
    ass.change(Session.cnc(classPath));
    ass.pushLevel(57);

    ass.change(Session.cnc(xorDecode("")));

    CompoundName match = ass.firstMatch();

    ass.reset();

    return match == null ? 0 : match.getIndex() + 1;
  }


  // Column header.
  // Cursor moved, returned to original.

  public String[] header(String classPath) throws IOException
  {
    CompoundName classExpr = Session.cnc(classPath);

    ass.change(Session.cnc(xorDecode("")));
    ass.pushLevel(56);
    ass.change(classExpr);
    ass.pushLevel(57);

    CompoundName termExpr = ass.firstMatch();

    if (termExpr == null)
    {
      ass.reset();
      return new String[0];
    }


    String[] columns = new String[termExpr.getIndex() + 1];

    columns[0] = classExpr.toString();

    ass.pop();
    ass.pushLevel(56);

    CompoundName key = ass.firstMatch();

    while (key != null)
    {
      ass.change(key);
      ass.pushLevel(57);

      int n = ass.firstMatch().getIndex();

      ass
        .pop()
        .pop();

      columns[n] = key.toString();

      key = ass.nextMatch();
    }

    ass.reset();

    return columns;
  }


  // Class profile for line.
  // Cursor moved, returned to original.

  public String[] row(String classPath, String[] header) throws IOException
  {
    if (header.length == 0)
    {
      return new String[0];
    }

    String[] row = new String[header.length];

    CompoundName classExp = Session.cnc(classPath);

    ass.change(classExp);

    if (classPath.endsWith(""))
    {
      ass.pushLevel(56);
    }

    if (!ass.isTerminal())
    {
      ass.reset();
      return row;
    }


    String value = ZC.classValue(classPath, header[0]);

    if (value != null)
    {
      row[0] = value;
    }


    ass.pushLevel(57);

    for (int j = 1; j < header.length; ++j)
    {
      String s = header[j];

      ass.change(Session.cnc(s));
      ass.pushLevel(56);

      CompoundName expression = ass.firstMatch();

      StringBuffer moreValues = new StringBuffer();

      while (expression != null)
      {
        if (row[j] == null)
        {
          row[j] = expression.toString();
        }
        else
        {
          moreValues.append("" + expression.toString());
        }

        expression = ass.nextMatch();
      }

      if (moreValues.length() > 0)
      {
        row[j] += moreValues;
      }

      ass.pop()
        .pop();
    }

    ass.reset();

    return row;
  }


  // Selected row.
  // Cursor moved, returned to original.

  public String[] row(String classPath) throws IOException
  {
    String[] header = header(classPath);

    if (header.length == 0)
    {
      return new String[0];
    }

    String[] row = new String[header.length];

    CompoundName classExpr = Session.cnc(classPath);

    ass.change(classExpr);

    if (classPath.endsWith(""))
    {
      ass.pushLevel(56);
    }

    if (!ass.isTerminal())
    {
      ass.reset();
      return row;
    }


    CompoundName lowerBound = Session.cnc(classPath).getLowerBound();
    String value = lowerBound.toString();
    row[0] = value;


    ass.pushLevel(57);

    for (int j = 1; j < header.length; ++j)
    {
      String s = header[j];

      ass.change(Session.cnc(s));
      ass.pushLevel(56);

      CompoundName expression = ass.firstMatch();

      StringBuffer moreValues = new StringBuffer();

      while (expression != null)
      {
        if (row[j] == null)
        {
          row[j] = expression.toString();
        }
        else
        {
          moreValues.append("" + expression.toString());
        }

        expression = ass.nextMatch();
      }

      if (moreValues.length() > 0)
      {
        row[j] += moreValues;
      }

      ass.pop()
        .pop();
    }

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    ass.change(Session.cnc(attr));
    ass.pushLevel(56);


    CompoundName match = ass.matchLevel(category);

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    boolean nonEmpty = ass.hasContent();

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    if (attr != null)
    {
      ass.change(Session.cnc(attr));
      ass.pushLevel(56);
    }

    int size = (int) ass.count(category);

    Vector vector = new Vector(size);

    CompoundName match = ass.matchLevel(category);

    while (match != null)
    {
      vector.add(match.toString());
      match = ass.nextMatchLevel(category);
    }

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    if (attr != null)
    {
      ass.change(Session.cnc(attr));
      ass.pushLevel(56);
    }

    int size = (int) ass.count(category);

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    if (attr != null)
    {
      ass.change(Session.cnc(attr));
      ass.pushLevel(56);
    }

    int size = (int) ass.count(category);

    String[] vector = new String[size];

    CompoundName match = ass.matchLevel(category);

    int k = 0;

    while (match != null && k != size)
    {
      vector[k++] = match.toString();
      match = ass.nextMatchLevel(category);
    }

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    ass.change(Session.cnc(attr));
    ass.pushLevel(56);

    CompoundName match = ass.matchLevel(category);

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    ass.change(Session.cnc(attr));
    ass.pushLevel(56);

    CompoundName match = null;

    if (attrValue == null)
    {
      match = ass.matchLevel(category);
    }
    else
    {
      ass.getMatch(Session.cnc(attrValue));
      match = ass.nextMatchLevel(category);
    }

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    ass.change(Session.cnc(attr));
    ass.pushLevel(56);

    CompoundName match = ass.matchLastLevel(category);

    ass.reset();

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
    ass.change(Session.cnc(base));
    ass.pushLevel(57);

    ass.change(Session.cnc(attr));
    ass.pushLevel(56);

    CompoundName match = null;

    if (attrValue == null)
    {
      match = ass.matchLastLevel(category);
    }
    else
    {
      ass.getMatch(Session.cnc(attrValue));
      match = ass.matchBefore(category);
    }

    ass.reset();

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
    return ass.isWritable();
  }


  // Close database.

  public void close() throws IOException
  {
    ass.closeStore();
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
