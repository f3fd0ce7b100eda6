/*
 * Declares the tag-domain list with three text columns: a name, a picture URL and a media item, at
 * indexes 3 to 5 in that order.
 */
package csir.cmore.lib.providers;

public class TagDomainContract extends BaseContract {
	public TagDomainContract(){
		LIST_NAME="TagDomains";
		ITEM_NAME="TagDomain";
		//COLUMN NAMES
		
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_MEDIAITEM, dataTypes.text);

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_PICURL="picUrl";
	public static final String COLUMN_MEDIAITEM="mediaItem";

		
	// NUM
	public static final int NUM_NAME=3;
	public static final int NUM_PICURL=4;
	public static final int NUM_MEDIAITEM=5;
	
}
