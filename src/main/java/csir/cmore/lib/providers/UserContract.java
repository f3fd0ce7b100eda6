/*
 * Defines the user table. Thirteen columns covering login and display names, last activity,
 * picture path, organisation, icon, status, info and contact details are registered with their
 * types, and then init() is called. Only organisationId and iconId are integers; every other
 * column here is text, including the last activity date.
 */
package csir.cmore.lib.providers;

public class UserContract extends BaseContract {
	public UserContract(){
		LIST_NAME="Users";
		ITEM_NAME="User";
		//COLUMN NAMES
		
		addColumn(COLUMN_USERNAME, dataTypes.text);
		addColumn(COLUMN_FIRSTNAME, dataTypes.text);
		addColumn(COLUMN_LASTNAME, dataTypes.text);
		addColumn(COLUMN_DISPLAYNAME, dataTypes.text);
		addColumn(COLUMN_LASTACTIVITY, dataTypes.text);
		addColumn(COLUMN_DISPLAYPICURL, dataTypes.text);
		addColumn(COLUMN_ORGANIZATIONID, dataTypes.integer);
		addColumn(COLUMN_ORGANIZATION, dataTypes.text);
		addColumn(COLUMN_ICONID, dataTypes.integer);
		addColumn(COLUMN_STATUS, dataTypes.text);
		addColumn(COLUMN_INFORMATION, dataTypes.text);
		addColumn(COLUMN_EMAIL, dataTypes.text);
		addColumn(COLUMN_CELLPHONE, dataTypes.text);

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_USERNAME="username";
	public static final String COLUMN_FIRSTNAME="firstName";
	public static final String COLUMN_LASTNAME="lastName";
	public static final String COLUMN_DISPLAYNAME="displayName";
	public static final String COLUMN_LASTACTIVITY="lastActivityDate";
	/**
	 * The picture constant maps to thumbFilePath, and the organisation columns use the spelling
	 * organisation, so the stored names do not always follow the constant names.
	 */
	public static final String COLUMN_DISPLAYPICURL="thumbFilePath";
	public static final String COLUMN_ORGANIZATIONID="organisationId";
	public static final String COLUMN_ORGANIZATION="organisation";
	public static final String COLUMN_ICONID="iconId";
	public static final String COLUMN_STATUS="status";
	public static final String COLUMN_INFORMATION="info";
	public static final String COLUMN_EMAIL="email";
	public static final String COLUMN_CELLPHONE="cell";
	
	// NUM
	public static final int NUM_USERNAME=3;
	public static final int NUM_FIRSTNAME=4;
	public static final int NUM_LASTNAME=5;
	public static final int NUM_DISPLAYNAME=6;
	public static final int NUM_LASTACTIVITY=7;
	public static final int NUM_DISPLAYPICURL=8;
	public static final int NUM_ORGANIZATIONID=9;
	public static final int NUM_ORGANIZATION=10;
	public static final int NUM_ICONID=11;
	public static final int NUM_STATUS=12;
	public static final int NUM_INFORMATION=13;
	public static final int NUM_EMAIL=14;
	public static final int NUM_CELLPHONE=15;
	
}
