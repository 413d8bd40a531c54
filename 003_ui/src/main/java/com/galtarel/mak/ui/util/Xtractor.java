package com.galtarel.mak.ui.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * The Xtractor class is a specialized class file utility that reads a class
 * file and extracts a specified String constant.
 *
 */
public final class Xtractor {

	/** The Constant Integer Entry*/
	public final static int	CONSTANT_INTEGER		= 3;
	/** The Constant Float Entry*/
	public final static int	CONSTANT_FLOAT			= 4;
	/** The Constant Long Entry*/
	public final static int	CONSTANT_LONG			= 5;
	/** The Constant Double Entry*/
	public final static int	CONSTANT_DOUBLE			= 6;
	/** The Constant Class Entry*/
	public final static int	CONSTANT_CLASS			= 7;
	/** The Constant String Entry*/
	public final static int	CONSTANT_STRING			= 8;
	/** The Constant Fieldref Entry*/
	public final static int	CONSTANT_FIELDREF		= 9;
	/** The Constant Methodref Entry*/
	public final static int	CONSTANT_METHODREF		= 10;
	/** The Constant Interface Method Ref Entry*/
	public final static int	CONSTANT_INTERFACEMETHODREF	= 11;
	/** The Constant NameAndType Entry*/
	public final static int	CONSTANT_NAMEANDTYPE		= 12;
	/** The Constant UTF 8 entry*/
	public final static int	CONSTANT_UTF8			= 1;

	private final static int	ACC_PUBLIC			= 0x0001;
	private final static int	ACC_FINAL			= 0x0010;
	private final static int	ACC_SUPER			= 0x0020;
	private final static int  ACC_INTERFACE 	= 0x0200;
	private final static int  ACC_ABSTRACT 		= 0x0400;

	private Xtractor() {}

	/**
	 * Loads the class file and extracts and returns the value of a specific string constant.
	 * If the constant pool contains a revision string, that string is returned instead.
	 * 
	 * @param variableName the name of the variable to extract
	 * @param file the path of the class file
	 * 
	 * @return the string value of the specified variable
	 * @throws java.io.IOException problems while reading the class file
	 *  
	 */
	public static String getStringConstant( String variableName, 
						final String file) 
			throws IOException {
		File f = new File( file);
		return readFile( variableName, f);
	}

	private static String readFile( String varName, 
									File file)
			throws IOException {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream( new BufferedInputStream( new FileInputStream( file)));

			// The header fields are read in class-file order. Every read must stay, or the stream
			// will be misaligned for the constant pool.
			int magic                        = dis.readInt();
			// Masking with 0xffff turns the signed short into an unsigned value, e.g. a read of -1
			// becomes 65535.
			int constantPoolMinorVersion     = dis.readShort() & 0xffff;
			int constantPoolMajorVersion     = dis.readShort() & 0xffff;
			int constantPoolCount            = dis.readShort() & 0xffff;

			// build the constant pool
			CPInfo[] constPool = new CPInfo[constantPoolCount+1];
			// Valid pool indices are 1 to count-1, so slot 0 and the last array slot are never
			// filled. For example, a count of 10 fills slots 1 to 9.
			buildConstantPool(dis, constantPoolCount, constPool);

			// get the revision string
			String rev = getRevisionString(constPool);

			// if we got the revision, do not read the rest of the file.
			if ( rev != null) 
				return rev;

			// no revision string, so continue reading the file.
			String accFlags = readAccessFlag(dis);

			// The class, superclass and interface entries are read only to move the stream forward
			// to the fields.
			int thisClass                    = dis.readShort() & 0xffff;
			int superClass                   = dis.readShort() & 0xffff;

			int[] interfaces = readInterfaces(dis);

			int fieldsCount                  = dis.readShort() & 0xffff;
			FieldInfo[] fields               = new FieldInfo[fieldsCount];
			for ( int i = 0; i < fieldsCount; i++)
				fields[i] = new FieldInfo( dis, constPool);
			dis.close();

			// look up the constant value of the requested field
			if ( varName != null)
				for ( int i = 0; i < fieldsCount; i++)
					if (fields[i].getName(constPool).equals( varName)) {
						for ( int j = 0; j < fields[i].m_attributeInfo.length; j++) {
							if ( fields[i].m_attributeInfo[j].m_u2ConstValueIndex >= 0)
								return constPool[constPool[fields[i].m_attributeInfo[j].m_u2ConstValueIndex].m_index].m_stringValue;
						}
					}
		}
		catch ( FileNotFoundException fnfe) {
			throw fnfe;
		}
		catch ( IOException ioe) {
			throw ioe;
		}
		finally { IOUtils.closeQuietly(dis); }
		return null;
	}

	private static void buildConstantPool( DataInputStream dis, 
										   int constantPoolCount, 
										   CPInfo[] constPool)
			throws IOException {
		// A long or double uses two slots, so k skips one and the skipped slot stays null.
		for ( int k = 1; k < constantPoolCount; k++) {
			constPool[k] = new CPInfo( k, dis);
			// long and double entries take up two slots in the constant pool
			if ( constPool[k].m_tag == CONSTANT_DOUBLE || constPool[k].m_tag == CONSTANT_LONG)
				k++;
		}
	}

	/**
	 * @return revision string or null
	 */
	private static String getRevisionString( final CPInfo[] constPool) {
		// Slot 0 is never filled. Null entries come from skipped second slots, and only UTF8
		// entries carry a string value.
		for ( int i = 1; i < constPool.length; i++) 
			if ( constPool[i] != null && constPool[i].m_stringValue != null && constPool[i].m_stringValue.indexOf( "$Revision: ") >= 0)
				return constPool[i].m_stringValue;
		return null;
	}

	private static String readAccessFlag( DataInputStream dis)
			throws IOException {
		int accessFlags = dis.readShort() & 0xffff;
		// get the access flags

		String accFlags = "";
		if ((accessFlags & ACC_PUBLIC) != 0)
			accFlags += " PUBLIC";
		if ((accessFlags & ACC_FINAL) != 0)
			accFlags += " FINAL";
		if ((accessFlags & ACC_SUPER) != 0)
			accFlags += " SUPER";
		if ((accessFlags & ACC_INTERFACE) != 0)
			accFlags += " INTERFACE";
		if ((accessFlags & ACC_ABSTRACT) != 0)
			accFlags += " ABSTRACT";

		return accFlags;
	}

	private static int[] readInterfaces(DataInputStream dis)
			throws IOException {
		int interfacesCount = dis.readShort() & 0xffff;
		int[] interfaces = new int[interfacesCount];
		for ( int i = 0; i < interfacesCount; i++)
			interfaces[i] = dis.readShort() & 0xffff;
		return interfaces;
	}

	public static class FieldInfo {
		protected AttributeInfo[]	m_attributeInfo;
		private int				m_u2NameIndex;
		private int				m_u2AttributesCount;

		public FieldInfo (DataInputStream dis, CPInfo[] cpInfo) throws IOException {
			int accessFlag                = dis.readShort() & 0xffff;
			m_u2NameIndex                 = dis.readShort() & 0xffff;
			int m_u2DescriptorIndex       = dis.readShort() & 0xffff;
			m_u2AttributesCount           = dis.readShort() & 0xffff;
			m_attributeInfo               = new AttributeInfo[m_u2AttributesCount];
			for ( int i = 0; i < m_u2AttributesCount; i++)
				m_attributeInfo[i] = new AttributeInfo( dis, cpInfo);
		}
		public final String getName( CPInfo[] cpInfo) {
			return cpInfo[m_u2NameIndex].m_stringValue;
		}

	}

	public static class AttributeInfo {
		private int		m_u2AttributeNameIndex;
		protected int		m_u2ConstValueIndex;
		private long	m_u4AttributeLength;
		private int[]		m_u1Info;

		public AttributeInfo (DataInputStream dis, CPInfo[] cpInfo) throws IOException {
			// -1 marks "no ConstantValue", which is what the >= 0 check in readFile relies on.
			m_u2ConstValueIndex = -1;
			m_u2AttributeNameIndex = dis.readShort() & 0xffff;
			// The u4 length is masked into a long so that values above Integer.MAX_VALUE stay
			// positive.
			m_u4AttributeLength = dis.readInt() & 0xffffffffL;

			// The attribute name is resolved through the pool that was already built. The body of
			// a ConstantValue attribute is exactly one 2-byte index.
			if ( cpInfo[m_u2AttributeNameIndex].m_tag == Xtractor.CONSTANT_UTF8 &&
					cpInfo[m_u2AttributeNameIndex].m_stringValue.equals( "ConstantValue")) {

				// we just assign the constValueIndex we need later.
				m_u2ConstValueIndex = dis.readShort() & 0xffff;
			}
			else {
				// read over the contents of any other attribute
				m_u1Info = new int[(int)m_u4AttributeLength];
				// Other attributes are consumed byte by byte for their full length, so the next
				// attribute or field starts at the right offset.
				for ( int i = 0; i < m_u4AttributeLength; i++)
					m_u1Info[i] = dis.readByte() & 0x00FF;
			}
		}
	}

	public static class CPInfo {
		protected int m_tag;
		protected int m_index;
		protected int m_intValue;

		protected String m_stringValue;

		public CPInfo( int localIndex, DataInputStream dis) throws IOException {
			// The tag byte decides how many bytes follow. Each case below must read exactly that
			// entry's layout.
			m_tag = dis.readByte() & 0xff;

			if ( !readSome( m_tag, dis))
				readSomeMore( m_tag, dis);
		}

		private boolean readSome( int tag, DataInputStream dis) throws IOException {
			// A tag not handled here falls through to readSomeMore, which handles the remaining
			// entry kinds.
			switch( m_tag) {
			case CONSTANT_CLASS:
			case CONSTANT_STRING:
				// read the index to the name of the class or the string value
				m_index = dis.readShort() & 0xffff;
				return true;

			case CONSTANT_FIELDREF:
			case CONSTANT_METHODREF:
			case CONSTANT_INTERFACEMETHODREF:
				// read the index to the class
				m_index = dis.readShort() & 0xffff;

				// read the index to the name_and_type
				dis.readShort();
				return true;

			case CONSTANT_INTEGER:
				m_intValue = dis.readInt();
				return true;
			}
			return false;
		}

		private boolean readSomeMore( int tag, DataInputStream dis) throws IOException {
			switch( tag) {
			case Xtractor.CONSTANT_UTF8:
				// read <length> bytes and turn into a string
				m_stringValue = dis.readUTF();
				return true;

			case Xtractor.CONSTANT_NAMEANDTYPE:
				// read the index to the name
				m_index = dis.readShort() & 0xffff;

				// read the index to the type
				dis.readShort();
				return true;

			case Xtractor.CONSTANT_DOUBLE:
				// The two ints are read only to move the stream past the 8-byte value.
				dis.readInt();
				dis.readInt();
				return true;

			case Xtractor.CONSTANT_FLOAT:
				dis.readFloat();
				return true;

			case Xtractor.CONSTANT_LONG:
				dis.readInt();
				dis.readInt();
				return true;

			case 15: // method handle: reference kind and reference index
				dis.readByte();
				dis.readShort();
				return true;

			case 16: // method type: descriptor index
				dis.readShort();
				return true;

			case 17: // dynamic
			case 18: // invoke dynamic: bootstrap method index and name_and_type index
				dis.readShort();
				dis.readShort();
				return true;

			}
			return false;
		}

	}
}
