/*
 * Saved message template whose title falls back to the message text whenever the title is null or
 * blank.
 */
package ua.pp.formatbce.smsfilter.model.db;

import com.orm.SugarRecord;

public class TemplateItem extends SugarRecord {
	private String message, title;
	
	public TemplateItem() { }
	
	public TemplateItem(String title, String message) {
		set(title, message);
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public long save() {
		// A null or blank message is not saved, and -1 is returned instead of a row id.
		if (message == null || message.trim().isEmpty())
			return -1;
		
		if (title == null || title.trim().isEmpty()) {
			// Re-checked here as well as in set, so a record built by the no-argument constructor
			// still gets a title.
			title = message;
		}
		return super.save();
	}
	
	public TemplateItem set(String title, String message) {
		this.title = title == null || title.trim().isEmpty() ? message : title;
		this.message = message;
		return this;
	}
}
