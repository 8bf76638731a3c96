package miratro;

import java.io.IOException;
import java.util.Properties;

/**
 * This is a POJO that accesses Error.properties file in miratro folder
 */
class ErrorFile {
	private static Properties properties = null;
	

	/**
	 * Constructor: Responsible for retrieving configuration data from 
	 * Error.properties file.
	 */
	private ErrorFile() {
		/**
		 * retrieve properties file from the classpath, next to this class
		 */
		try {
			// The field is assigned before loading, so a failed load leaves an empty, non-null set
			// and later calls do not try again.
			properties = new Properties();
			properties.load(this.getClass().getResourceAsStream("Error.properties"));

		} catch (IllegalArgumentException | NullPointerException e) {
			e.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}


	/**
	 * Returns the error message based on the error code sent
	 * @param String
	 * @return String
	 */
	public static String getMsg(String sErrorCode) {
		// The constructor is run only to fill the static field; the instance is discarded.
		if (properties == null)
			new ErrorFile();
		String value = properties.getProperty(sErrorCode);
		// An unknown code returns an empty string, never null.
		if (value == null)
			value = "";
		return value;
	}

	/**
	 * Returns the Properties 
	 * @return Properties
	 */
	public static Properties getProperties() {
		if (properties == null)
			new ErrorFile();
		return properties;
	}
}
