/*
 * Builds a shared in-memory index of contacts that have phone numbers. The constructor starts an
 * io-thread query that groups each phone row's number under its contact id. When that stream ends
 * or fails, a second query reads the contacts themselves, and each contact that has numbers is
 * filled in, stored in mCollectedById and indexed per number as a SingleNum. onFinish then sets
 * mNumbersCollected and posts a sticky EventContactsLoaded. clear() drops the instance, so the
 * next request rebuilds the index.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Func1;
import rx.schedulers.Schedulers;

import ua.pp.formatbce.smsfilter.core.eventbus.EventContactsLoaded;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.SMSMessage;

public class ContactDataCollector
{
	private static ContactDataCollector instance;
	
	@NonNull
	private final Map<String, List<String>> mNumbersById = new HashMap<>();
	@NonNull
	private final Map<String, Contact> mNotReleasedContactsById = new HashMap<>();
	@NonNull
	private final Map<String, Contact.SingleNum> mCollectedSingleNumByNumber = new ConcurrentHashMap<>();
	/**
	 * Concurrent because getCollectedContacts can read it on any thread while the io thread adds
	 * entries.
	 */
	@NonNull
	private final Map<String, Contact> mCollectedById = new ConcurrentHashMap<>();
	@NonNull
	private final ContentResolver mContentResolver;
	private boolean mNumbersCollected;
	
	private ContactDataCollector(@NonNull ContentResolver contentResolver)
	{
		mContentResolver = contentResolver;
		// Phone rows are ordered by contact id. An error in this query still moves on to the
		// contacts query, so a failure only leaves fewer numbers collected.
		DBUtils.query(contentResolver,
		              Phone.CONTENT_URI,
		              new String[]
				              {
						              Phone.CONTACT_ID,
						              Phone.NUMBER
				              },
		              null,
		              null,
		              Phone.CONTACT_ID,
		              cursor -> new Pair<>(CursorUtils.getString(cursor, Phone.CONTACT_ID),
		                                   CursorUtils.getString(cursor, Phone.NUMBER)),
		              null)
		         .subscribeOn(Schedulers.io())
		         .subscribe((Pair<String, String> pair) -> onNextNumber(pair.first, pair.second),
		                    (e) ->
		                    {
			                    e.printStackTrace();
			                    this.onAllNumbersCollected();
		                    },
		                    this::onAllNumbersCollected);
	}
	
	/**
	 * Only the first call starts collection. Later calls repost the sticky event, removing the old
	 * one first, but only once collection has finished; a call made while collection is still
	 * running posts nothing.
	 */
	public static void requestContacts(@NonNull ContentResolver resolver)
	{
		if (instance == null)
		{
			instance = new ContactDataCollector(resolver);
		}
		else
		{ // Already finished massive operation
			if (instance.mNumbersCollected)
			{
				EventBus.getDefault().removeStickyEvent(EventContactsLoaded.class);
				EventBus.getDefault().postSticky(new EventContactsLoaded());
			}
		}
	}
	
	@NonNull
	public static Contact.SingleNum findContact(@NonNull SMSMessage msg)
	{
		return findContact(msg.getNumber());
	}
	
	/**
	 * Scans a snapshot of the collected numbers and returns the first one that
	 * PhoneNumberUtils.compare treats as the same number, so differently formatted numbers can
	 * still match. With no match it returns a Contact.Unknown for the raw number. requestContacts
	 * must have created the instance before this is called.
	 */
	@NonNull
	public static Contact.SingleNum findContact(@NonNull String number)
	{
		for (String contactNumber : new ArrayList<>(instance.mCollectedSingleNumByNumber.keySet()))
		{
			if (PhoneNumberUtils.compare(contactNumber, number))
				return instance.mCollectedSingleNumByNumber.get(contactNumber);
		}
		return new Contact.Unknown(number);
	}
	
	public static Set<Contact> getCollectedContacts()
	{
		if (instance == null) return new HashSet<>();
		return new HashSet<>(instance.mCollectedById.values());
	}
	
	public static List<Contact.SingleNum> getCollectedSingleNumContacts()
	{
		if (instance == null) return new ArrayList<>();
		List<Contact.SingleNum> numbers = new ArrayList<>(instance.mCollectedSingleNumByNumber.values());
		// Results are ordered by each SingleNum's toString.
		Collections.sort(numbers, (o1, o2) -> o1.toString().compareTo(o2.toString()));
		return numbers;
	}
	
	private void onNextNumber(String id, String number)
	{
		// Rows (7, "111") and (7, "222"), for example, end up as 7 → ["111", "222"].
		synchronized (mNumbersById)
		{
			List<String> numberList = mNumbersById.get(id);
			
			if (numberList == null)
			{
				numberList = new ArrayList<>();
				mNumbersById.put(id, numberList);
			}
			numberList.add(number);
		}
	}
	
	private void onAllNumbersCollected()
	{
		DBUtils.query(mContentResolver,
		              Contacts.CONTENT_URI,
		              null,
		              null,
		              null,
		              null,
		              cursorToContactFunction,
		              null)
		         .subscribeOn(Schedulers.io())
		         .subscribe(this::addNumbersAndRelease, (e) ->
		         {
			         e.printStackTrace();
			         this.onFinish();
		         }, this::onFinish);
	}
	
	private void onFinish()
	{
		// Release unreleased
		if (!mNotReleasedContactsById.isEmpty())
		{
			for (Contact c : new ArrayList<>(mNotReleasedContactsById.values()))
			{
				addNumbersAndRelease(c);
			}
		}
		mNumbersCollected = true;
		// Send event
		EventBus.getDefault().removeStickyEvent(EventContactsLoaded.class);
		EventBus.getDefault().postSticky(new EventContactsLoaded());
	}
	
	/**
	 * Null comes from cursorToContactFunction for contacts without phone numbers. A contact whose
	 * id has no collected numbers is dropped. When two contacts share a number, that number maps
	 * to whichever contact was released last.
	 */
	private void addNumbersAndRelease(@Nullable Contact contact)
	{
		if (contact == null) return;
		
		final String contactId = contact.getId();
		final List<String> numbers = mNumbersById.remove(contactId);
		mNotReleasedContactsById.remove(contactId);
		
		if (numbers == null || numbers.isEmpty()) return;
		
		for (String number : numbers)
		{
			contact.addNumber(number);
		}
		mCollectedById.put(contactId, contact);
		for (String number : contact.getNumbers())
		{
			Contact.SingleNum singleNum = new Contact.SingleNum(contact.getId(), contact.getName(), number);
			mCollectedSingleNumByNumber.put(number, singleNum);
			// A SingleNum is posted only when some subscriber is registered for that type.
			if (EventBus.getDefault().hasSubscriberForEvent(Contact.SingleNum.class))
			{
				EventBus.getDefault().post(singleNum);
			}
		}
	}
	
	public static void clear()
	{
		instance = null;
	}
	
	private final Func1<Cursor, Contact> cursorToContactFunction = (Cursor cursor) ->
	{
		// HAS_PHONE_NUMBER is read as a string and parsed to an int. A value above zero produces a
		// Contact from the id and display name; any other value yields null.
		if (Integer.parseInt(CursorUtils.getString(cursor, Contacts.HAS_PHONE_NUMBER)) > 0)
			return new Contact(CursorUtils.getString(cursor, Contacts._ID),
			                   CursorUtils.getString(cursor, Contacts.DISPLAY_NAME));
		else
			return null;
	};
}
