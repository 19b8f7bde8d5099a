/*
 * Opens JDBC connections from data source settings that are read once, at class load, from the
 * properties file named by the config.filename system property, and turns single result-set
 * columns into IndexedParam records. getConnection resolves the user name and password on first
 * use, decrypting them if needed, and caches them in static fields for later calls. Each
 * get...TypeParam method follows one pattern: a SQL NULL column gives a value-less param with
 * method 28, otherwise the column is read with the matching typed getter and given a fixed
 * per-type method code, plus its index and a java.sql.Types constant. releaseConnection closes a
 * connection and logs rather than throws on failure.
 */
package com.taltelin.eprn.batch.Util;

import com.taltelin.esps.sqlrecorder.record.IndexedParam;
import com.taltelin.rps.io.PropertiesReader;
import com.taltelin.rps.util.DataSourceProperties;
import com.techrx.model.service.ServiceException;
import com.techrx.tools.security.PropertyEncryptor;
import com.techrx.util.StringUtility;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.properties.PropertyValueEncryptionUtils;

public class DBInterface {

	private static Logger logger = LogManager.getLogger(DBInterface.class
			.getName());

	private static final String propertyFileName = System
			.getProperty("config.filename");

	/**
	 * Plain-text credential cache shared by all callers; it is filled by the first getConnection
	 * call and not recomputed afterwards, so later changes to dataSourceProperties do not reach
	 * it.
	 */
	private static String dbUser = null;
	private static String dbPwd = null;
	/**
	 * Static initializers run in text order, so propertyFileName must stay declared above this
	 * reader or the reader would receive null.
	 */
	private static final PropertiesReader propReader = new PropertiesReader(
			propertyFileName);
	private static final DataSourceProperties dataSourceProperties = propReader
			.getDataSourceProperties();

	/**
	 * Opens a new Connection using the configured data source properties,
	 * decrypting the user name and password if they are encrypted.
	 */
	public static Connection getConnection() throws SQLException,
			ServiceException {

		String url = dataSourceProperties.getDatabaseURL();
		String userName = dataSourceProperties.getUserName();
		String password = dataSourceProperties.getPassword();
		String driver=dataSourceProperties.getDriverName();
		
		logger.debug("In getConnection() for new connection and url = " + url);
		// Resolution runs only while isNothing reports no cached password, so decryption happens
		// once per class load rather than on every connection.
		if (StringUtility.isNothing(dbPwd)) {
			if (PropertyValueEncryptionUtils.isEncryptedValue(password)) {

				dbPwd = PropertyValueEncryptionUtils.decrypt(password,
						PropertyEncryptor.getStringEncryptor());
				// Writing the decrypted value back means the shared properties object holds plain
				// text from here on, and isEncryptedValue would then report false for it.
				dataSourceProperties.setPassword(dbPwd);
			} else {
				dbPwd = password;
			}
		}
		if (StringUtility.isNothing(dbUser)) {
			if (PropertyValueEncryptionUtils.isEncryptedValue(userName)) {
				dbUser = PropertyValueEncryptionUtils.decrypt(userName,
						PropertyEncryptor.getStringEncryptor());
				dataSourceProperties.setUserName(dbUser);
			} else {
				dbUser = userName;
			}
		}

		try {
			// The driver class is loaded before the DriverManager lookup; a missing class surfaces
			// as ServiceException code 1010 instead of ClassNotFoundException.
			Class.forName(driver);
		} catch (ClassNotFoundException ex) {
			throw new ServiceException(1010,
					"ClassNotFoundException: failed to load driver");
		}
		// Uses the cached credentials, not the userName and password locals, which may still be
		// encrypted text.
		return DriverManager.getConnection(url, dbUser, dbPwd);
	}

	public static IndexedParam getDoubleTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		// getObject is checked first because primitive getters such as getDouble return 0 for SQL
		// NULL, so a NULL column would otherwise be recorded as the value 0.0 rather than as null.
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(new Double(rs.getDouble(index)));
			param.method = 22;
		}
		param.index = index;
		param.type = Types.DOUBLE;
		return param;
	}

	public static IndexedParam getLongTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			// The long is autoboxed to Long, yet the recorded type is NUMERIC rather than BIGINT.
			param = new IndexedParam(rs.getLong(index));
			param.method = 53;
		}
		param.index = index;
		param.type = Types.NUMERIC;
		return param;
	}

	public static IndexedParam getTimestampTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getTimestamp(index));
			param.method = 47;
		}
		param.index = index;
		param.type = Types.TIMESTAMP;
		return param;
	}

	public static IndexedParam getStringTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getString(index));
			param.method = 41;
		}
		param.index = index;
		param.type = Types.VARCHAR;
		return param;
	}

	public static IndexedParam getArrayTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			// The driver's Array is cast to Serializable; a driver whose Array class is not
			// Serializable makes this throw ClassCastException.
			param = new IndexedParam((Serializable) rs.getArray(index));
			param.method = 1;
		}
		param.index = index;
		param.type = Types.ARRAY;
		return param;
	}

	public static IndexedParam getBigDecimalTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getBigDecimal(index));
			param.method = 4;
		}
		param.index = index;
		param.type = Types.DECIMAL;
		return param;
	}

	public static IndexedParam getDateTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getDate(index));
			param.method = 18;
		}
		param.index = index;
		param.type = Types.DATE;
		return param;
	}

	public static IndexedParam getTimeTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getTime(index));
			param.method = 43;
		}
		param.index = index;
		param.type = Types.TIME;
		return param;
	}

	public static IndexedParam getBooleanTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getBoolean(index));
			param.method = 9;
		}
		param.index = index;
		param.type = Types.BOOLEAN;
		return param;
	}

	public static IndexedParam getBitTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			// A BIT column is read with getByte, so a true bit is stored as the byte 1 rather than
			// as a Boolean.
			param = new IndexedParam(rs.getByte(index));
			param.method = 11;
		}
		param.index = index;
		param.type = Types.BIT;
		return param;
	}

	public static IndexedParam getFloatTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getFloat(index));
			param.method = 24;
		}
		param.index = index;
		param.type = Types.FLOAT;
		return param;
	}

	public static IndexedParam getIntegerTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getInt(index));
			param.method = 26;
		}
		param.index = index;
		param.type = Types.INTEGER;
		return param;
	}

	public static IndexedParam getShortTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam(rs.getShort(index));
			param.method = 39;
		}
		param.index = index;
		param.type = Types.SMALLINT;
		return param;
	}

	public static IndexedParam getObjectTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			// The column is fetched a second time and cast to Serializable, which throws
			// ClassCastException for driver objects that do not implement it.
			param = new IndexedParam((Serializable) rs.getObject(index));
			param.method = 32;
		}
		param.index = index;
		param.type = Types.OTHER;
		return param;
	}

	/**
	 * The result set is never read here, so the method does not depend on rs or on the column
	 * content; only index and type carry information.
	 */
	public static IndexedParam getBLOBTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		// BLOB values are always recorded as null
		param = new IndexedParam(null);
		param.method = 28;
		param.index = index;
		param.type = Types.BLOB;
		return param;
	}

	public static IndexedParam getCLOBTypeParam(ResultSet rs, int index)
			throws Exception {
		IndexedParam param = null;
		// CLOB values are always recorded as null
		param = new IndexedParam(null);
		// Uses the same method code as a SQL NULL in the other methods, so a consumer cannot tell
		// a skipped CLOB from a NULL one.
		param.method = 28;
		param.index = index;
		param.type = Types.CLOB;
		return param;
	}

	/**
	 * Unlike the two-argument overload, this records the caller's columnType and uses method 33,
	 * so it can be used for column types that have no dedicated method here.
	 */
	public static IndexedParam getObjectTypeParam(ResultSet rs, int index,
			int columnType) throws Exception {

		IndexedParam param = null;
		if (rs.getObject(index) == null) {
			param = new IndexedParam(null);
			param.method = 28;
		} else {
			param = new IndexedParam((Serializable) rs.getObject(index));
			param.method = 33;
		}
		param.index = index;
		param.type = columnType;
		return param;
	}

	public static void releaseConnection(Connection connection){
		try{
			// The null and isClosed checks skip closing an absent or already closed connection;
			// any exception, including one from isClosed, is logged at fatal level and swallowed,
			// so callers can call this from a finally block without masking an earlier error.
			if(connection != null && !connection.isClosed()){
				connection.close();
			}
		}catch(Exception ex){
			logger.fatal("Unable to close the connection"+ex.getMessage());
		}
	}
}
