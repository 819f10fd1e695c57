/*
 * Shared constants for item type codes and the block layout, plus static helpers that encode
 * addresses and sizes into byte buffers. Each write helper returns the buffer position after the
 * bytes it wrote, and the matching read helper consumes exactly those bytes, so calls can be
 * chained along a buffer.
 */
package sav.session;

import sav.outfit.Int1;


public class PN {

  public static final String PN = "Sav Processor";
  public static final float VN0 = 8.0f;
  public static final float VN = VN0;
  public static final String VD = "" ;
  public static final String CR = "";
  public static final String CO = "Example Corp";
  public static final String UN = "Example Corp";
  public static final int RN = 6010100;

	static final int BYTE = 0xff;

	/**
	 * MARK is 63 and INDEX is 31.
	 */
	static final int MARK = 0x3f; static final int INDEX = MARK >> 1; static final int GRADE = 5;

	static final int TYPE = 0x20;
	static final int ADDRESS = 0xc0; static final int VECTOR = 0x80; static final int SEQUENCE = 0x40;

	static final int OWN = 0x40;
	static final int RD = -1;
	static final int RC = 0;
	static final int RE = 1;

	static final int POWER = TYPE;

	/**
	 * Type codes run from TYPE + 1 = 33 up to ARBITRARY4 = 45. Several names below share one value
	 * as aliases.
	 */
	public static final int SPACE = TYPE + 1;
	public static final int SPECIFIC = TYPE + 2; static final int INTERNAL = SPECIFIC;
	public static final int SIGN = TYPE + 3; static final int ARITHMETICAL = SIGN;
	public static final int QUOTE = TYPE + 4;
	public static final int NUMBER = TYPE + 5;
	public static final int CAPITAL = TYPE + 6;
	public static final int NATURAL = TYPE + 7;
	public static final int RUSSIAN_C = TYPE + 8;
	public static final int RUSSIAN_N = TYPE + 9;
	static final int ARBITRARY1 = TYPE + 10;
	static final int ARBITRARY2 = TYPE + 11;
	static final int ARBITRARY3 = TYPE + 12;
	static final int ARBITRARY4 = TYPE + 13; static final int NOTATION = ARBITRARY4; public static final int SIMPLE = ARBITRARY4;

	/**
	 * Class codes run from 56 to 60.
	 */
	static final int CLASS_VALUE = 56; static final int CVALUE = CLASS_VALUE; public static final int COMPLEX = CVALUE;
	static final int RELATION = CLASS_VALUE + 1; static final int CONCEPTION = RELATION;
	static final int NAME = CLASS_VALUE + 2; static final int CLASS_NAME = NAME; static final int CNAME = CLASS_NAME;
	static final int PROPERTY = CLASS_VALUE + 3;
	static final int ENTITY = CLASS_VALUE + 4; static final int SIMPLE_NAME = ENTITY; static final int SNAME = ENTITY;

	public static final int DESIGNATION = NUMBER; public static final int DENOTATION = SIMPLE;

	static final int CATEGORY = CVALUE; static final int CONNECTION = SNAME;


	static final Zdd aNull = new Zdd();
	static final CompoundName cNull = new CompoundName();
	static int tempAssNum = 0; static ValueChain tempAssHold = new ValueChain();

	static final int dataBegin = 32;
	/**
	 * blockLength is 8192, which is 1 << shiftAddress. maxPartition is 8190 and minPartition is
	 * 4095.
	 */
	static final int blockLength = 01 << 13;
	static final int shiftAddress = 13;
	static final int maxPartition = blockLength - 02;
	static final int minPartition = maxPartition >> 01;
  /**
   * The sum is 10 digits of Integer.MAX_VALUE plus 1 plus 6, giving 17. The field is not final.
   */
  static int MAX_NUMBER_LENGTH = String.valueOf( Integer.MAX_VALUE ).length() + 01 + 06;
	static final int MAX_FRACTION_LENGTH = 06;
	public static int MAX_NAME_LENGTH = 252;
	static final int MAX_NUMBER = Integer.MAX_VALUE;
  /**
   * The value is 8192 × 1000 = 8,192,000, and IN_EXTENSION is half of that, 4,096,000.
   */
  public static long OUT_EXTENSION = (long)blockLength * (long) 1000;
  static long IN_EXTENSION = OUT_EXTENSION >>> 1;
  static boolean debug = false;
	public static String rootPath = "";
  static String UH;
  static int HIT_MAX = 10000;
  static String reserveString1;
	static byte[] reserveBytes;
  static String reserveString2;
  static String reserveString3;
  static String reserveString4;
  static String reserveString5;
  static String reserveString6;
  static String reserveString7;
  static String reserveString8;
  static String reserveString9;
	/**
	 * Reads four big-endian bytes. The first byte is masked with 077, dropping the two marker bits
	 * that writeAddress sets, so the value has at most 30 bits.
	 */
	static int readAddress( byte[] $buffer, int $buffstart, Int1 $addr ) {
		int buffstart = $buffstart;
		$addr.value =
      ( ( $buffer[ buffstart++ ] & 077 ) << 030 ) |
			( ( $buffer[ buffstart++ ] & BYTE ) << 020 ) |
			( ( $buffer[ buffstart++ ] & BYTE ) << 010 ) |
			( $buffer[ buffstart++ ] & BYTE );
		return buffstart;
	}
	static int writeAddress( int $addr, byte[] $buffer, int $buffstart ) {
		int buffstart = $buffstart;
		// Marks the top byte with ADDRESS (0xc0). Address 0x01020304 is written as 0xC1 0x02 0x03
		// 0x04, and readAddress turns it back into 0x01020304. Only addresses below 2^30 survive
		// the round trip.
		$buffer[ buffstart++ ] = (byte)( ADDRESS | ( $addr >> 030 ) );
		$buffer[ buffstart++ ] = (byte)( $addr >> 020 );
		$buffer[ buffstart++ ] = (byte)( $addr >> 010 );
		$buffer[ buffstart++ ] = (byte)$addr;
		return buffstart;
	}
	/**
	 * The low seven bits come from the first byte. A negative first byte, meaning its high bit is
	 * set, signals a second byte holding bits 7 to 14.
	 */
	static int readSize( byte[] $buffer, int $buffstart, Int1 $size ) {
		int buffstart = $buffstart;
		$size.value = BYTE >> 1 & $buffer[ buffstart++ ];
		if ( $buffer[ $buffstart ] < 0 ) $size.value |= ($buffer[ buffstart++ ] & BYTE ) << 7;
		return buffstart;
	}
	static int writeSize( int $size, byte[] $buffer, int $buffstart ) {
		int buffstart = $buffstart;
		$buffer[ buffstart++ ] = (byte)( $size & ( BYTE >> 1 ) );
		// Size 300 is written as 0xAC (44 with the flag bit) then 0x02, and readSize gives back 44
		// | 2 << 7 = 300. Sizes above 32767 do not round-trip.
		if ( $size > ( BYTE >> 1 ) ) { $buffer[ $buffstart ] |= BYTE << 7; $buffer[ buffstart++ ] = (byte)( $size >> 7 ); }
		return buffstart;
	}
}
