package com.zenriza.engine.userLog;

import com.zenriza.engine.core.common.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.DataFormatException;

/**
 * Utility class permitting to deserialize incoming records.
 *
 */
public class Format {

	/**
	 * External Format Constant BINARY
	 */
	public static final String EXTERNAL_BLOB = "BINARY"; //$NON-NLS-1$

	/**
	 * External Format Constant TEXT
	 */
	public static final String EXTERNAL_TEXT = "TEXT"; //$NON-NLS-1$

	/**
	 * External Format Constant COMPRESSED
	 */
	public static final String EXTERNAL_COMPRESSED = "COMPRESSED"; //$NON-NLS-1$

	/**
	 * Internal Format Constant (text short)
	 */
	public static final String INTERNAL_VARCHAR = "VARCHAR"; //$NON-NLS-1$

	/**
	 * Internal Format Constant (text long)
	 */
	public static final String INTERNAL_CLOB = "CLOB"; //$NON-NLS-1$

	/**
	 * Internal Format Constant (binary)
	 */
	public static final String INTERNAL_BLOB = "BLOB"; //$NON-NLS-1$

	/**
	 * Internal Format Constant (compressed binary)
	 */
	public static final String INTERNAL_COMPRESSED = "BLOB_COMPRESSED"; //$NON-NLS-1$

	/**
	 * Return the property value as a readable String
	 *
	 * @param rs
	 *            the incoming resultSet of the property value
	 * @param prefix
	 *            the prefix of the column names to read in the resultSet
	 * @return the read String
	 * @throws IOException
	 * @throws SQLException
	 * @throws DataFormatException
	 */
	public static String getString(ResultSet rs, String prefix) throws IOException, SQLException, DataFormatException {
		// Returns null when the format column is null or holds an unknown value.
		Object value = readData(rs, prefix);
		if (value != null) {
			Reader reader = null;
			if (value instanceof Reader) {
				reader = (Reader) value;
			} else if (value instanceof InputStream) {
				// Binary content is decoded with the platform default charset.
				reader = new InputStreamReader((InputStream) value);
			}
			return CommonUtils.readerToString(reader);
		}
		return null;
	}

	/**
	 * Depending on the format, returns the property value as a Reader or an
	 * InputStream.
	 *
	 * @param rs
	 *            the incoming resultSet of the property value
	 * @param prefix
	 *            the prefix of the column names to read in the result set
	 * @return the Reader or InputStream, or null for a missing or unknown format
	 * @throws SQLException
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public static Object readData(ResultSet rs, String prefix) throws SQLException, IOException, DataFormatException {
		Object result = null;
		// Column names are built from the prefix. For prefix "P_" this reads P_FORMAT, then P_VAR,
		// P_CLO or P_BLO.
		String format = rs.getString(prefix + "FORMAT"); //$NON-NLS-1$
		if (format != null) {
			if (format.equals(Format.INTERNAL_VARCHAR)) {
				// VARCHAR and CLOB are read from separate character columns, while BLOB and the
				// compressed form share the BLO column.
				result = rs.getCharacterStream(prefix + "VAR"); //$NON-NLS-1$
			} else if (format.equals(Format.INTERNAL_CLOB)) {
				result = rs.getCharacterStream(prefix + "CLO"); //$NON-NLS-1$
			} else if (format.equals(Format.INTERNAL_BLOB)) {
				result = rs.getBinaryStream(prefix + "BLO"); //$NON-NLS-1$
			} else if (format.equals(Format.INTERNAL_COMPRESSED)) {
				// The compressed value is read fully into memory and inflated before returning.
				// The other branches return JDBC streams, which must be consumed before reading
				// another column or moving the cursor.
				InputStream is = rs.getBinaryStream(prefix + "BLO"); //$NON-NLS-1$
				byte[] compressedBytes = CommonUtils.inputStreamToByteArray(is);
				byte[] uncompressedBytes = CommonUtils.unCompressByteArray(compressedBytes);
				result = new ByteArrayInputStream(uncompressedBytes);
			}
		}
		return result;
	}
}
