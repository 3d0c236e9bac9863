/*
 * Holds one contact's names, detail lists and photo in memory and writes them to the Android
 * contacts provider. save(Context) picks a path from dataState. For New it calls insert, which
 * applies one batch and then saves IMs, websites and groups one by one against the new raw id. For
 * Update it calls update, which does those per-item saves with rawId and then applies a batch of
 * item operations. For Delete it calls delete, which removes the contact through its lookup URI.
 * save(Context, ByteArrayOutputStream) branches on id instead, does the same kind of work through
 * per-item save calls, and appends a length-prefixed result record to the stream. barchInsert
 * builds the whole contact as one batch of inserts, and each data row in it back-references the
 * raw contact insert at index 0.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class Contact  {
	
	/**
	 * Contacts table row id: delete builds the contact URI from it, and save(Context,
	 * ByteArrayOutputStream) treats 0 as a contact that still has to be inserted.
	 */
	private long 	id= 0;
	/**
	 * Raw contact id given to IM, website and group items by the update methods, to new notes by
	 * addNote(String), and to the photo in the update branch of save(Context,
	 * ByteArrayOutputStream).
	 */
	private long    rawId = 0;
	private long    dataId = 0;
	private String 	givenName;
	private String 	familyName;
	private String  displayName;
	/**
	 * events starts as null and is created on its first add; the other lists start empty.
	 */
	private ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
	private ArrayList<ContactEvent> events = null;

	private ArrayList<EmailItem> emails = new ArrayList<EmailItem>();
	private ArrayList<NoteItem> notes = new ArrayList<NoteItem>();
	private ArrayList<Address> addresses = new ArrayList<Address>();
	private ArrayList<IM> imAddresses = new ArrayList<IM>();
	private ArrayList<Organization> organizations = new ArrayList<Organization>();
	private ArrayList<WebSite> websites=new ArrayList<WebSite>();
	private ArrayList<GroupItem> groups = new ArrayList<GroupItem>();
	/**
	 * Copied as the first field of every result record that save(Context, ByteArrayOutputStream)
	 * writes, so the receiver can match the record to its request.
	 */
	private int 			transationId;
	private ArrayList<NameItem> names=new ArrayList<NameItem>();
	/**
	 * Column values for the raw contact insert in insertBaseInfo. That method then clears it and
	 * refills it with the name row, so afterwards it holds those name columns until clear()
	 * empties it.
	 */
	private ContentValues contactValues = new ContentValues();
	private PhotoItem 	  photo = null;
	/**
	 * Chooses the branch in save(Context), and is also checked in the nonzero-id branches of
	 * save(Context, ByteArrayOutputStream). A new Contact starts in the New state.
	 */
	private int dataState=DataStateType.New;
	public Contact(){
		
	}
	

	
	public void setId(long val){
		id = val;
	}
	
	
	public long getid(){
		return id;
	}

	public void setTransationId(int val){
		transationId = val;
	}
	

	public long getRawId() {
		return rawId;
	}

	public long getDataId() {
		return dataId;
	}
	
	public void setDataId(long id){
		dataId = id;
	}
	
	public void addPhoto(PhotoItem item){
		photo = item;
	}
	
	public void setRawId(long val) {
		rawId = val;
	}
	
	public void setDataState(int state){
		this.dataState = state;
	}
	
	public int getDataState(){
		return dataState;
	}
	


	public void setGivenName(String name){
		givenName = name;
	}
	
	public String getGivenName(){
		return  givenName;
	}
	
	public void SetFamilyName(String name){
		familyName = name;
	}
	
	public String getFamilyName(){
		return familyName;
	}
	
	public ArrayList<Organization> getOrganization(){
		return organizations;
	}
	
	public void setOrganization(ArrayList<Organization> val){
		organizations = val;
	}
	
	
	public ArrayList<IM> getImAddresses() {
		return imAddresses;
	}

	public void setImAddresses(ArrayList<IM> imAddresses) {
		this.imAddresses = imAddresses;
	}
	
	 public ArrayList<GroupItem> getGroups() {
         return groups;
     }

     public void setGroups(ArrayList<GroupItem> list) {
         this.groups = list;
     }
	
	
	 /**
	  * The list replaces the default empty one. clear(), barchInsert and the website loops iterate
	  * it without a null check, so callers must pass a non-null list.
	  */
	 public void setWebSites(ArrayList<WebSite> sites){
		 this.websites=sites;
	 }
	
	public void addName(NameItem item){
		if(this.names == null){
			names = new ArrayList<NameItem>();
		}
		this.names.add(item);
	}
	
	 public void addImAddresses(IM imAddresses)
	    {
	        this.imAddresses.add(imAddresses);
	    }

	public void addNote(NoteItem note){
		this.notes.add(note);
	}

	public void addWebsite(WebSite site){
		this.websites.add(site);
	}

	 public void addGroup(GroupItem group)
     {
         this.groups.add(group);
     }

	public void addOrganization(Organization org){
		this.organizations.add(org);
	}
	public void addEvent(ContactEvent event){
		if(events == null){
			events = new ArrayList<ContactEvent>();
		}
		this.events.add(event);
	}
	 public ArrayList<NoteItem> getNotes()
	    {
	        return notes;
	    }

	    public void setNotes(ArrayList<NoteItem> notes)
	    {
	        this.notes = notes;
	    }
	    /**
	     * The note is tagged with rawId as it is at this moment, so set the raw id before adding
	     * notes that must point at an existing raw contact.
	     */
	    public void addNote(String note)
	    {
	        NoteItem item = new NoteItem(note);
	        item.setContactId(rawId);
	        this.notes.add(item);
	    }


	    public ArrayList<Address> getAddresses()
	    {
	        return addresses;
	    }
	    
	    public void setAddresses(ArrayList<Address> addresses)
	    {
	        this.addresses = addresses;
	    }
	    public void addAddress(Address address){
	    	this.addresses.add(address);
	    }
	
	public ArrayList<EmailItem> getEmail(){
		return emails;
	}
	
	public void setEmail(ArrayList<EmailItem> email){
		emails = email;
	}
	/**
	 * setEmail can store null, so the list is recreated here before adding; addPhone does the same
	 * for setPhone.
	 */
	public void addEmail(EmailItem e){
		if(emails == null){
			emails = new ArrayList<EmailItem>();
		}
		emails.add(e);
	}
	public String getDisplayName(){
		return displayName;
	}
	public void setDisplayName(String dName){
		displayName = dName;
	}
	
	public ArrayList<PhoneItem> getPhone(){
		return phones;
	}
	
	public void setPhone(ArrayList<PhoneItem> phone){
		phones = phone;
	}
	
	public void addPhone(PhoneItem phone){
		if(phones == null){
			phones = new ArrayList<PhoneItem>();
		}
		phones.add(phone);
	}
	
	/**
	 * dataState and transationId are left as they are, and the photo is cleared in place rather
	 * than dropped.
	 */
	public void clear(){
		givenName="";
		familyName="";
		displayName="";
		contactValues.clear();
		id = 0;
		rawId = 0;
		dataId = 0;
		if(phones!=null){
			phones.clear();
		}
		if(emails!=null){
			emails.clear();
		}
		if(notes!=null){
			notes.clear();
		}
		if(addresses!=null){
			addresses.clear();
		}
		if(imAddresses!=null){
			imAddresses.clear();
		}
		if(organizations!=null){
			organizations.clear();
		}
		if(names!=null){
			names.clear();
		}
		if(events!=null){
			events.clear();
		}
		websites.clear();
		groups.clear();
		if(photo!= null){
			photo.clear();
		}
	}
		
	/**
	 * Writes a length prefix made by MessagePack.intToByteArray, then the UTF-8 bytes. For
	 * example, the 8-character ASCII record "7\t2\t1\t42" gets a prefix for 8 followed by those 8
	 * bytes, so the reader can split records apart.
	 */
	private void writeStringToStream(ByteArrayOutputStream packData,String data) throws IOException{
		byte[] bytes = data.getBytes("utf8");
		packData.write(MessagePack.intToByteArray(bytes.length));
		packData.write(bytes, 0, bytes.length);

	}
	
	/**
	 * IMs, websites and groups are saved one by one with rawId before the batch, so they are
	 * written even if the batch later fails. The returned value reflects only the batch: it is
	 * true only when the first result touched at least one row, and an exception is printed and
	 * gives false.
	 */
	public Boolean update(Context context){
		updateImInfo(context);
		updateWebsiteInfo(context);
		updateGroup(context);
		// Each list item supplies its own operation; the order here fixes which result comes first
		// in the array checked below.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		if(names != null){
			for(NameItem name:names){
				ops.add(name.getProviderOperation());
			}
		}
		
		if(phones != null){
			for(PhoneItem phone : phones){
				ops.add(phone.getProviderOperation());
			}
		}
		
		if(emails != null){
			for(EmailItem email : emails ){
				ops.add(email.getProviderOperation());
			}
		}
		if(addresses != null){
			for(Address address : addresses){
				ops.add(address.getProviderOperation());
			}
		}
		
		if(organizations != null){
			for(Organization org : organizations){
				ops.add(org.getProviderOperation());
			}
		}
		if(events != null){
			for(ContactEvent event : events){
				ops.add(event.getProviderOperation());
			}
		}
		if(photo != null){
			ops.add(photo.getProviderOperation(context));
		}
		if(notes != null){
			for(NoteItem note : notes){
				ops.add(note.getProviderOperation());
			}
		}
		
		// items left unchanged give no operation
		ops.removeAll(Collections.singleton(null));
		try {
			ContentProviderResult[] result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if(result.length>0){
				if(result[0].count>0)
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return false;
	}
	
	/**
	 * Operation 0 inserts an empty raw contact, and the name row refers back to it by index 0. On
	 * success the method returns 1, not the new id; any exception in the batch or in the follow-up
	 * saves returns 0.
	 */
	public long insert(Context context){
		long contactID = 0;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);  
        ContentValues values = new ContentValues();  
        builder.withValues(values);  
        ops.add(builder.build());
		// The name row is added only when at least one of the two parts is non-empty. A contact
		// with no given or family name gets a raw contact without a name row.
		if(!TextUtils.isEmpty(givenName) || !TextUtils.isEmpty(familyName)){
		builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(
				ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0);  
		builder.withValue(
				ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);  
		builder.withValue(
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				givenName);  
		builder.withValue(
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, 
				familyName);    
		ops.add(builder.build());  
		}

		if(names!=null){
			for(NameItem name : names){
				ops.add(name.getProviderOperation());
			}
		}

		if(phones!=null){
			for(PhoneItem item: phones){
				ops.add(item.getProviderOperation());
			}
		}

		if(emails!=null){
			for(EmailItem item :emails){
				ops.add(item.getProviderOperation());
			}
		}
		if(addresses!=null){
			for(Address item:addresses){
				ops.add(item.getProviderOperation());
			}
		}

		// The photo operation is added only when the photo holds bytes; a present but empty photo
		// is skipped.
		if(photo!=null && photo.size()>0){
			ops.add(photo.getProviderOperation(context));
		}
		if(organizations!=null){
			for(Organization item : organizations){
				ops.add(item.getProviderOperation());
			}
		}
		if(events != null){
			for(ContactEvent item : events){
				ops.add(item.getProviderOperation());
			}
		}
		if(notes != null){
			for(NoteItem item : notes){
				ops.add(item.getProviderOperation());
			}
		}
		ops.removeAll(Collections.singleton(null));
		try {
			ContentProviderResult[] result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// result[0] belongs to the raw contact insert, because it was added first and removing
			// nulls never drops it. Its URI gives the id that the IM, website and group rows are
			// saved against.
			long rawContactId = ContentUris.parseId(result[0].uri);
			insertIms(context, rawContactId);
			insertWebsite(context, rawContactId);
			insertGroup(context, rawContactId);
			contactID = 1;
		} catch (Exception e) {
			e.printStackTrace();
			contactID = 0;
		}
		return contactID;
	}
	/**
	 * Resolves the contact id to its lookup URI and deletes through it in a one-operation batch.
	 * It returns the number of results, which is 1 when the batch ran, or 0 after any exception.
	 */
	public int  delete(Context context){
		int ac = 0;
		try
		{
			Log.v("delete contact", "run");
	        Uri contactDataItem = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, this.id); 
	        Log.v("delete uri",contactDataItem.toString());
	      
	        Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), contactDataItem);
	        Log.v("lookupUri",lookupUri.toString());
	        if(lookupUri!=Uri.EMPTY){
	        	 ArrayList<ContentProviderOperation> ops =
	        	     new ArrayList<ContentProviderOperation>();
	        	 ops.add(ContentProviderOperation.newDelete(lookupUri).build());
	        	 ContentProviderResult[] result = 
			        		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			        		// applyBatch returns one result per operation, so ac is 1 here however
			        		// many rows the delete removed.
			        		ac = result.length;	
			        		if(ac<=0){
			        			ac =0;
			        		}
	        }
	      }
	      catch (Exception e) {
	    	  Log.v("delete contact", e.toString());
	    	  ac = 0;
	      }
		return ac;
	}

	/**
	 * Unlike insert, this builds each data row here from the item getters instead of asking the
	 * items for operations. Every row back-references operation 0, the raw contact insert. The
	 * name row is added even when both name parts are null or empty.
	 */
	public Boolean barchInsert(Context context) {
		Log.v("barchInsert", "start start start");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		ContentValues values = new ContentValues();
		builder.withValues(values);
		ops.add(builder.build());

		builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(
				ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
				0);
		builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				givenName);
		builder.withValue(
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				familyName);
		ops.add(builder.build());

		for (PhoneItem item : phones) {

			Log.v("batch save phone", "Hello");
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					item.getNumber());
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					item.getType());
			// A label is stored only for a custom phone type; for other types the provider's type
			// constant alone names the kind.
			if (item.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
				builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
						item.getTypeLabel());
			ops.add(builder.build());

		}
		for (EmailItem item : emails) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE,
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Email.DATA,
					item.getAddress());
			builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
					item.getType());
			if (item.getType() == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
				builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL,
						item.getTypeLabel());
			ops.add(builder.build());
		}
		for (IM imItem : imAddresses) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.Im.MIMETYPE,
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Im.DATA,
					imItem.getName());
			builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
					imItem.getType());
			// For a custom IM protocol, the typed label is saved as the protocol name.
			if (ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM == imItem.getType()) {
				builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, imItem.getTypeLabel());
			}
			ops.add(builder.build());
		}
		for (Address address : addresses) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.getPoBox());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreet());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getState());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, address.getType());
			if (address.getType() == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.getTypeLabel());
			ops.add(builder.build());
		}

		for (Organization org : organizations) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.Organization.MIMETYPE,
					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org.getOrganization());
			builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, org.getType());
			// The type check has an empty body, so LABEL below is put for every organization type,
			// not only custom.
			if (org.getType() == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM){
			}
			builder.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, org.getTypeLabel());
			ops.add(builder.build());

		}

		for (NoteItem note : notes) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,0);
			builder.withValue(ContactsContract.CommonDataKinds.Note.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note.getNote());
			ops.add(builder.build());
		}
		
		for(WebSite site : websites){
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.Website.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Website.URL, site.getUrl());
			ops.add(builder.build());
		}
		
		// Groups are looked up by title before the batch, because a membership row needs the
		// group's row id and a new group must exist first. The cursor is queried once and
		// rescanned for each item.
		if (groups.size() > 0) {
			
			Cursor contactGroupCursor =context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
			            new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.DELETED},
			            null,
			            null,
			            null
			        );
			
			
			for (GroupItem item : groups)
			{
				// Look up an existing group with the same title; create it if none is found.
				Boolean isHave = false;
				// moveToFirst rewinds the shared cursor on every outer pass, so each group item
				// scans all titles from the start.
				for(boolean moveSucceed=contactGroupCursor.moveToFirst();moveSucceed;moveSucceed=contactGroupCursor.moveToNext()){
					
					Log.v("move succeed", "MoveSucceed");
					String titleString =  contactGroupCursor.getString(contactGroupCursor.getColumnIndex(ContactsContract.Groups.TITLE));
					
					// Titles are matched ignoring case, so a label "friends" reuses an existing
					// group titled "Friends". The group's id is stored in the item's type, which
					// later becomes GROUP_ROW_ID.
					if(titleString.compareToIgnoreCase(item.getLabel()) == 0){
						int idType =  contactGroupCursor.getInt(contactGroupCursor.getColumnIndex(ContactsContract.Groups._ID));
						item.setType(idType);
						isHave = true;
						break;
					}
				}
				if(!isHave){
					ContentValues groupValues =new ContentValues();
					groupValues.put(ContactsContract.Groups.TITLE, item.getLabel());
					try {
						// A group insert that throws is ignored. The item's type then keeps
						// whatever value it held, and the membership row is still added with it.
						Uri groupUri =  context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, groupValues);
						if(groupUri != Uri.EMPTY){
							long groupId = ContentUris.parseId(groupUri);
							// The provider's long id is narrowed to int to fit the item's type
							// field.
							item.setType((int) groupId);
						}
					} catch (Exception e) {
					}
					
				}
				
			
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, item.getType());
				ops.add(builder.build());
			}
			// The cursor is closed only after every group item has been resolved, since all of
			// them read from it.
			contactGroupCursor.close();
		}

		// photo is null until addPhoto is called
		if (photo != null && photo.hasData()) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.Photo.IS_PRIMARY,
			                      1);
			builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
					photo.Data());
			// StructuredName.MIMETYPE is the shared Data mimetype column, so this row is typed as
			// a photo.
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			ops.add(builder.build());
		}
		// A failed batch is printed and returns false.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					ops);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Any state other than New, Update or Delete returns false. Insert and delete count as success
	 * when their result is above zero.
	 */
	public Boolean save(Context context){
		
		if(dataState == DataStateType.New){
			long insertOk = insert(context);
			if(insertOk > 0)
			{ return  true; }
		}else if(dataState ==DataStateType.Update){
			return update(context);
		}else if (dataState ==DataStateType.Delete){
			int deleteOk =delete(context);
			if(deleteOk >0)
				return true;
		}

		return false;
	}
	
	// Writes a result record "transactionId \t state \t success \t id" to packData.
	public  long save(Context context,ByteArrayOutputStream packData ){
		Log.v("Save start id", String.valueOf(id));
		Log.v("Save start state ", String.valueOf(dataState));
		long ac = 0;
		try {
			// A zero id means the contact is new. insertBaseInfo returns the new raw id, and every
			// list is then saved against it. For example, with transationId 7 and raw id 42, the
			// success record is "7", the New state, "1" and "42", separated by tabs.
			if(id==0){
				ac  = insertBaseInfo(context);
				if(0<ac){
					insertPhones(context,ac);
					insertEmails(context, ac);
					insertIms(context, ac);
					insertAddress(context,ac);
					insertNote(context,ac);
					insertWebsite(context,ac);

					insertGroup(context,ac);
					// The photo is tagged with the same raw id as the other rows before it is
					// saved.
					updatePhoto(context, ac);
					String data = String.valueOf(transationId)+"\t"+String.valueOf(DataStateType.New)+"\t"+"1"+"\t"+String.valueOf(ac);
					writeStringToStream(packData,data);
				}else{
					String data = String.valueOf(transationId)+"\t"+String.valueOf(DataStateType.New)+"\t"+"0"+"\t"+String.valueOf(ac);
					writeStringToStream(packData,data);
				}
			}else if ((id>0) && (DataStateType.Update == dataState))
			{
				try {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					for(NameItem name:names){
						ContentProviderOperation po = name.getProviderOperation();
						if(po != null){
							ops.add(po);
						}
					}
					// Only the name update decides the success flag: ac is 1 unless that batch
					// threw or returned no results, whatever the phone, email and other item saves
					// report.
					ac = updateBaseInfo(context);
					updatePhoneInfo(context);
					updateEmailInfo(context);
					updateImInfo(context);
					updateAddressInfo(context);
					updateNoteInfo(context);
					updateWebsiteInfo(context);
					updateGroup(context);
					updatePhoto(context, rawId);
					Log.v("update contact 10-20", String.valueOf(ac));
					if(ac>0){
						// Update records end with rawId, not with the contact id used to pick this
						// branch.
						String data = String.valueOf(transationId)+"\t"+String.valueOf(DataStateType.Update)+"\t"+"1"+"\t"+String.valueOf(rawId);
						writeStringToStream(packData,data);
					}else{
						String data = String.valueOf(transationId)+"\t"+String.valueOf(DataStateType.Update)+"\t"+"0"+"\t"+String.valueOf(rawId);
						writeStringToStream(packData,data);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("update contact:save function", "fail");
				}
				
				
			}else if((id>0)&&(DataStateType.Delete == dataState)){
				try
				{
					Log.v("delete contact", "run");
			        Uri contactDataItem = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, this.id); 
			        Log.v("delete uri",contactDataItem.toString());
			      
			        Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), contactDataItem);
			        Log.v("lookupUri",lookupUri.toString());
			        // The lookup URI only gates the delete; the rows are removed through the plain
			        // contact URI, and ac is the count of rows deleted.
			        if(lookupUri!=Uri.EMPTY){
		        	  
			        		 ac =context.getContentResolver().delete(contactDataItem, null, null);
			        		 if(ac>0){
			        				String data = String.valueOf(transationId)+"\t"+String.valueOf(DataStateType.Delete)+"\t"+"1"+"\t"+String.valueOf(rawId);
									writeStringToStream(packData,data);
							}else{
								String data = String.valueOf(transationId)+"\t"+String.valueOf(DataStateType.Delete)+"\t"+"0"+"\t"+String.valueOf(rawId);
								writeStringToStream(packData,data);
							}
		        	
			        }
			      }
			      catch (Exception e) { 
			    	  Log.v("delete contact", e.toString());
			    	  ac =0;
			    	  String data = String.valueOf(transationId)+"\t"+String.valueOf(DataStateType.Delete)+"\t"+"0"+"\t"+String.valueOf(rawId);
						writeStringToStream(packData,data);
			      }
			}
		} catch (Exception e) {
			// a failed insert still gets its record, with success 0
			Log.v("save contact", e.toString());
			try {
				writeStringToStream(packData, String.valueOf(transationId)+"\t"+String.valueOf(dataState)+"\t"+"0"+"\t"+String.valueOf(ac));
			} catch (IOException e1) {
			}
		}
		
		// The result is the new raw id for an insert, 1 or 0 for an update, the number of deleted
		// rows for a delete, and 0 when no branch ran, for example a nonzero id in the New state.
		return ac;
	}

	/**
	 * Only names whose own state is Update become operations, each matched by its data row _ID.
	 * With nothing to update it returns 1; it returns 0 on an exception or an empty result.
	 */
	private int updateBaseInfo( Context context ){
		int ac = 1;
		Log.v("udpateBaseInfo", String.valueOf(id));
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for(NameItem item : names){
				if(item.getDataState() == DataStateType.Update)
					ops.add(
							ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).
							withSelection(ContactsContract.Data._ID +"=?", new String[]{String.valueOf(item.getID())}).
					        withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, item.getGivenName()).
					        withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,item.getFamalyname()).
					        build());
			}
			if(ops.size() >0){
				ContentProviderResult[] result = 
			        		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			        if(result.length <= 0){
			        	ac =0;
			        }	
			}
		          
	    } catch (Exception e) { 
	    	Log.v("updateBaseInfo", e.toString());
	    	ac = 0;
	       } 			
		return ac;
	}

	/**
	 * This saves the photo only when there is one and it holds data, tagged with the given raw
	 * id.
	 */
	private int updatePhoto(Context context,long rawid){
		int count =0;
		if (photo != null && photo.hasData()) {
			photo.setContactId(rawid);
			count = photo.save(context);
		}

		return  count;
	}
	
	/**
	 * Counts the phones whose save returned a positive value. Unlike IMs, websites and groups,
	 * phones are not re-tagged with rawId here, so each keeps the contact id it already holds.
	 */
	private int updatePhoneInfo(Context context){
		int success = 0;
		for(PhoneItem phoneitem: phones){
			Log.v("UpdatephoneInfo", "run");
			int i = phoneitem.save(context);
			if(i>0)
				++success;
		}
		return success;
	}
	private int updateEmailInfo(Context context){
		int uc = 0;
		for(EmailItem email : emails){
			int i = email.save(context);
			if(i > 0)
				uc++;
		}
		
		return uc;
	}
	
	/**
	 * The local id shadows the field, so the id field stays unchanged. The raw contact is inserted
	 * first, and contactValues is then reused for the name data row pointing at it. It returns the
	 * raw id, or 0 on an exception.
	 */
	private long insertBaseInfo(Context context){
		long id = 0;
		try
		{
			Uri uri = ContactsContract.RawContacts.CONTENT_URI;
			Uri rawContactUri =context.getContentResolver().insert(uri, contactValues);
			
			
			if(rawContactUri != Uri.EMPTY){
				
				id = ContentUris.parseId(rawContactUri);
				contactValues.clear();
				contactValues.put(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						id);
				contactValues.put( ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				
				contactValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						givenName);
				contactValues.put(
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, 
						familyName);
				context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,contactValues);
				Log.v("save contact baseinfo", "base info base info base info");
			}
		}catch (Exception e) {
			Log.v("InsertBaseInfo exception ", e.toString());
			id = 0;
		}
		return id;
	}
	
	
	/**
	 * Save results are not checked; this always returns true.
	 */
	private boolean insertPhones(Context context,long contactId){
		boolean ok =true;
		
		for( PhoneItem phoneitem: phones){
			 Log.v("InsertPhones", phoneitem.getNumber()); 
			phoneitem.setContactId(contactId);
			phoneitem.save(context);
		}
		return ok;
	}
	
	/**
	 * Stops at the first email whose save returns 0, so the emails after it are not saved at all.
	 */
	private boolean insertEmails(Context context,long contactid){
		boolean ok = true;
		for(EmailItem email :emails){
			email.setContactId(contactid);
			int id = email.save(context);
			if(id ==0){
				ok = false;
				break;
			}
		}
		
		return ok;
	}

	 /**
	  * Stops at the first failed IM save, so later IMs are skipped. Both insert and save(Context,
	  * ByteArrayOutputStream) ignore the returned flag.
	  */
	 private boolean insertIms(Context context,long contactId)
	    {
	        boolean ok = true;
	        Log.v("imAddresses", String.valueOf(imAddresses.size()));
	        for(IM imItem: imAddresses) {
	        	 Log.v("inserims", "start");
	            imItem.setContactId(contactId);
	            int id = imItem.save(context);
	            if(0 ==id){
	            	ok = false;
	            	break;
	            }
	        } 

	        return ok;
	    }
	 /**
	  * Each IM is re-tagged with rawId before saving, so IMs added without a contact id still
	  * attach to this raw contact.
	  */
	 private int updateImInfo(Context context){
		 int updated = 0;
		 
		 for(IM im :imAddresses){
			 im.setContactId(rawId);
			 int success = im.save(context);
			 if(success>0){
				 updated++;
			 }
		 }
		 
		 return updated;
	 }

	 /**
	  * Every note is saved whatever its result, and the method returns true regardless.
	  */
	 private boolean insertNote(Context context,long contactId){
		 for(NoteItem note :notes){
			note.setContactId(contactId);
			note.save(context);
		 }
		 return true;
	 }


	 /**
	  * Notes keep their own contact id here; only their save results are counted.
	  */
	 private int updateNoteInfo(Context context){
		 int updated= 0;
		 for(NoteItem note :notes){
		 int success = note.save(context);
		 if(success>0){
			 updated++;
		 }
		 }
		 return updated;
	 }

	 /**
	  * Stops at the first address whose save returns 0, leaving later addresses unsaved.
	  */
	 private boolean insertAddress(Context context ,long id){
		 boolean ok = true;
		 for(Address addressItem :addresses){
			 addressItem.setContactId(id);
			 int success =addressItem.save(context);
			 if(success ==0 ){
				 ok = false;
				 break;
			 }
		 }
		 
		 return ok;
	 }

	 /**
	  * Each address uses the contact id it already carries; the count is the number of addresses
	  * whose save returned a positive value.
	  */
	 private int updateAddressInfo(Context context){
		 int updated = 0;

		 for(Address address :addresses){
			 int success =address.save(context);
			 if(success>0){
				 updated++;
			 }
		 }

		 return updated;
	 }

	 /**
	  * Tags each website with the raw id of the new contact and stops at the first save that
	  * returns 0.
	  */
	 private boolean insertWebsite(Context context,long rawContactId){
		boolean ok = true;
		 for( WebSite siteItem : websites){
			 siteItem.setContactId(rawContactId);
			 int id = siteItem.save(context);
			 if(0 == id)
			 {ok = false;
			 break;
			 }
		}
		 return ok;
	 }
	 
	 /**
	  * Stops at the first group whose save returns 0, so memberships after it are not written.
	  */
	 private boolean insertGroup(Context context, long id){
		 	 
			boolean ok = true;
			for(GroupItem groupItem :groups){
				groupItem.setContactId(id);
				int mapid = groupItem.save(context);
				if(0 == mapid){
					ok = false;
					break;
				}
			}
			return ok;
		 
	 }

	 /**
	  * Websites are re-tagged with rawId, like IMs and groups, before saving; the count covers
	  * only positive results.
	  */
	 private int updateWebsiteInfo(Context context){
		 int updated = 0;
	
		 for( WebSite siteItem : websites){
			 siteItem.setContactId(rawId);
			 int success = siteItem.save(context);
			 if(success>0){
				 ++ updated;
			 }
		 }
		 return updated;
	 }
	 
	 
	 /**
	  * Every group is saved against rawId even after a failure, and the count includes only saves
	  * that returned a positive id.
	  */
	 private int updateGroup(Context context){
		 int rowcount = 0;
		 for(GroupItem groupItem :groups){
			groupItem.setContactId(rawId);
			int  id = groupItem.save(context);
			if(id>0){
				++rowcount;
			}
		 }
		 return rowcount;
	 }
}
