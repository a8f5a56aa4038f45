package ua.pp.formatbce.smsfilter.model.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a string set as DBKey rows that point back by id and simple class name. The map itself is
 * not a column.
 */
public abstract class ListSugarRecord extends SugarRecord implements Serializable {
	
	@Ignore
	private final Map<String, DBKey> items = new HashMap<>();
	
	public ListSugarRecord() { }
	
	public ListSugarRecord(@NonNull Set<String> list) {
		updateItems(list);
	}
	
	public boolean set(@NonNull Set<String> list) {
		return updateItems(list);
	}
	
	@Nullable
	public Set<String> get() {
		return new HashSet<>(items.keySet());
	}
	
	/**
	 * Saves this record first when it has no id, so new keys get a parent id. Only strings not yet
	 * in the map create and save a DBKey, and only those make this return true. The DBKey of a
	 * string that is no longer in the set is deleted.
	 */
	private boolean updateItems(@NonNull Set<String> newItems) {
		final Long id = getId();
		long parentId = id == null ? save() : id;
		Map<String, DBKey> map = new HashMap<>();
		boolean changed = false;
		for (String item: newItems) {
			DBKey key = items.get(item);
			if (key == null) {
				key = new DBKey(item, String.valueOf(parentId), this.getClass().getSimpleName());
				key.save();
				changed = true;
			}
			map.put(item, key);
		}
		for (Map.Entry<String, DBKey> entry : items.entrySet()) {
			if (!map.containsKey(entry.getKey())) entry.getValue().delete();
		}
		items.clear();
		items.putAll(map);
		return changed;
	}
	
	/**
	 * Does nothing for unsaved records. The lookup uses the simple class name, so renaming a
	 * subclass detaches its stored keys.
	 */
	void init() {
		final Long id = getId();
		if (id == null) return;
		List<DBKey> keys = DBKey.find(DBKey.class,
		                              "parent_id = ? AND parent_class = ?",
		                              String.valueOf(id),
		                              this.getClass().getSimpleName());
		for (DBKey key : keys) {
			items.put(key.getValue(), key);
		}
	}
	
	/**
	 * Deletes only the keys now in the map, so a loaded record needs init first.
	 */
	@Override
	public boolean delete() {
		for (DBKey item: items.values()) {
			item.delete();
		}
		return super.delete();
	}
}
