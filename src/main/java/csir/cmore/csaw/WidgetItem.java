/*
 * Bundles one tag's label, server id, icon and its children's server ids, set by the constructor
 * and read back through getters with no checks or conversion.
 */
package csir.cmore.csaw;

import android.graphics.Bitmap;

import java.util.List;

public class WidgetItem {
	String tagLabel;
	Long tagServerId;
	List<String> childrenServerIds;
	Bitmap tagIcon;

	public WidgetItem(String tagLabel, Long tagServerId, List<String> children,
			Bitmap tagIcon) {
		this.tagLabel = tagLabel;
		this.tagServerId = tagServerId;
		// The caller's list is kept by reference, so any later change to it shows through
		// getChildren.
		this.childrenServerIds = children;
		this.tagIcon = tagIcon;
	}

	public String getTagLabel() {
		return tagLabel;
	}

	public Bitmap getTagIcon() {
		return tagIcon;
	}

	public Long getTagServerId() {
		return tagServerId;
	}

	public List<String> getChildren() {
		return childrenServerIds;
	}
}
