/*
 * Bridges the device contacts provider and a binary request/reply stream: each public method reads
 * its own arguments from a DataInputStream and, where it replies, writes int-framed messages to a
 * DataOutputStream. Outgoing data comes from ContactsContract queries whose rows are flattened
 * into separator-joined text records and packed as id/length/bytes fields by writeFieldValue, with
 * getContactDataInfo streaming them in blocks of up to 48 KB. Incoming data goes the other way:
 * saveContact decodes a field stream into a reused Contact and saves it at each Integer.MAX_VALUE
 * marker, while the delete paths funnel contact ids into deleteContacts, which applies them as
 * provider batches. Arguments are read in a fixed order with no framing check, so the stream must
 * sit at the start of that method's arguments.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.caltetor.pcassist.common.Constants;
import com.caltetor.pcassist.contentObserver.ContactsContent;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactManager {

	/**
	 * Upper bound in bytes (49152) for one outgoing block in getContactDataInfo and for one read
	 * chunk in readBytes.
	 */
	private static final int Max_Buffer_size = 48 * 1024;

	private static final String TAG = "Contacts";

	/**
	 * Joins the subfields of each outgoing text record and splits the incoming base-info string;
	 * String.split treats it as a regular expression.
	 */
	private static final String textDataSeparator = Constants.FieldSplit;

	/**
	 * Encodes one field as a 4-byte field id, a 4-byte byte count and the UTF-8 bytes, using
	 * MessagePack.intToByteArray for both ints. A null or empty value writes nothing at all, not
	 * even the id, so the reader sees the field as absent. Example: value "ab" under some id gives
	 * 4 + 4 + 2 = 10 bytes.
	 */
	private static void writeFieldValue(ByteArrayOutputStream outputBuffer,int fieldID,String value) throws IOException{
		if(value != null && value.length() > 0){
			outputBuffer.write(MessagePack.intToByteArray(fieldID));
			byte[] valueBytes = value.getBytes("utf8");
			outputBuffer.write(MessagePack.intToByteArray(valueBytes.length));
			outputBuffer.write(valueBytes,0,valueBytes.length);
		}
	}

	/**
	 * Reads one group record: an ignored int, data state, id, then a length-prefixed UTF-8 title.
	 * The group is saved only when the title is non-empty, yet the result is true either way; any
	 * read or save exception yields false. Nothing is written to out.
	 */
	public static boolean parseGroupTableInfo(Context pContext, DataInputStream in, DataOutputStream out){
		boolean result = false;

		try{
			in.readInt();
			int dataState = in.readInt();
			int id = in.readInt();
			String  titleString = readStringValue(in);
			if(titleString !=null && titleString.length() > 0){
				GroupsTable groups = new GroupsTable();
				groups.setDataState(dataState);
				groups.setId(id);
				groups.setTitle(titleString);
				groups.Save(pContext);
			}
			result = true;
		}catch(Exception e){
		}

		return result;
	}

	/**
	 * Replies with the photo of the contact whose id follows the socket id. The payload is the
	 * 4-byte contact id followed by the raw photo bytes, framed as total length (12 + payload),
	 * command 17, socket id, payload + 4, payload. Example: a 1000-byte photo gives payload 1004,
	 * so the ints written are 1016, 17, socketId, 1008, 1004. A missing or empty photo stream
	 * sends nothing and returns false.
	 */
	public static boolean getContactPhoto(Context pContext, DataInputStream in, DataOutputStream out){
		boolean result = false;
		//socketid
		//dataid;
		try {
			int socketId = in.readInt();
			int id = in.readInt();
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			if(Uri.EMPTY == uri){
				return false;
			}
			InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(pContext.getContentResolver(), uri);
			ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
			if(null != inputStream){
				outputBuffer.write(MessagePack.intToByteArray(id));
				boolean isHaveData = false;
				// Copies the photo one byte at a time until read returns -1; isHaveData records
				// whether any photo byte arrived beyond the id already in the buffer.
				while (true) {
					int ch = inputStream.read();
					if (ch == -1) {
						break;
					} else {
						outputBuffer.write(ch);
						isHaveData = true;
					}
				}
				if(!isHaveData){
					return false;
				}

				int lineSize = 4 * 3 + outputBuffer.size();

				out.writeInt(lineSize);
				out.writeInt(17);
				out.writeInt(socketId);
				out.writeInt(outputBuffer.size() + 4);
				out.writeInt(outputBuffer.size());
				out.write(outputBuffer.toByteArray());
				inputStream.close();
				outputBuffer.close();
				result = true;
			}
		} catch (Exception e) {
			Log.v("get photo failed", "AI");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends the group table as one frame per cursor row: total length (12 + body), command 5,
	 * socket id, body length, body. The socket id is read only when the query returned a cursor,
	 * so a null cursor leaves that int unread on the stream.
	 */
	public static boolean sendGroups(Context pContext, DataInputStream in, DataOutputStream out){
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		ContentResolver cr = pContext.getContentResolver();
		Cursor groupCursor = cr.query(ContactsContract.Groups.CONTENT_URI, 
 			new String[]{"_id","title","deleted"},
				null, null, null);
		if(groupCursor != null){
			try{
				int socketId = in.readInt();
				while(groupCursor.moveToNext()){
					String idString = groupCursor.getString(groupCursor.getColumnIndex("_id"));
					String titleString = groupCursor.getString(groupCursor.getColumnIndex("title"));
					String deletedString = groupCursor.getString(groupCursor.getColumnIndex("deleted"));
					// A row whose deleted column is not "0" still produces a frame, but with an
					// empty body, since neither field is written.
					if(0 == deletedString.compareTo("0") ){
						writeFieldValue(outputBuffer, GroupField._ID, idString);
						writeFieldValue(outputBuffer, GroupField.Title, titleString);
					}
					//send
					outputBuffer.flush();
					int lineSize = 12 + outputBuffer.size();
					out.writeInt(lineSize);
					out.writeInt(5);
					out.writeInt(socketId);
					out.writeInt(outputBuffer.size());
					out.write(outputBuffer.toByteArray());
					// Resetting keeps each frame limited to its own row's fields.
					outputBuffer.reset();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					outputBuffer.close();
				} catch (IOException e) {
					e.printStackTrace();
					groupCursor.close();
					return false;
				}
				groupCursor.close();
			}
		}
		return false;
	}

	/**
	 * Resolves each contact id to a lookup Uri with getLookupUri, which queries the provider; ids
	 * that resolve to null are skipped. Delete operations are collected and applied in batches
	 * once more than 400 are pending, that is at the 401st, and whatever remains is applied after
	 * the loop.
	 */
	private static boolean deleteContacts(Context context,ArrayList<Integer> ids){
		ArrayList<ContentProviderOperation> ops =  new ArrayList<ContentProviderOperation>();
		int rowCount = 0;
		boolean isSucceed = true;
		try{
			for(int i=0;i<ids.size();i++){
				int contactid = ids.get(i).intValue();
				Uri deleteUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
				if(null != deleteUri && deleteUri != Uri.EMPTY){
					deleteUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), deleteUri);
				}else{
					continue;
				}
				if(null != deleteUri && deleteUri != Uri.EMPTY){
					ops.add(ContentProviderOperation.newDelete(deleteUri).build());
					rowCount++;
					// If an intermediate batch throws, ops and rowCount are kept, so the next
					// added delete applies the whole accumulated list again; such failures leave
					// isSucceed unchanged.
					if(rowCount > 400){
						try {
							context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
							rowCount = 0;
							ops.clear();
						} catch (RemoteException e) {
							e.printStackTrace();
						}catch (OperationApplicationException e) {
							e.printStackTrace();
						 }
					}
				}
			}
		}catch(Exception e){
			// An exception outside the batch calls stops the loop, but the ops gathered so far are
			// still applied below.
			Log.v(TAG,e.toString());
			isSucceed = false;
		}
		if(ops.size() > 0){
			try {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch(Exception e) {
				Log.v(TAG,e.toString());
				isSucceed = false;
			}
		}
		// True when no exception reached the outer catch and the final batch, if there was one,
		// succeeded.
		return isSucceed;
	}

	/**
	 * Reads an ignored int, a count, then that many int contact ids. A count of zero or less reads
	 * no ids and returns true without touching the provider; input ending partway propagates as an
	 * IOException.
	 */
	public static boolean batchDeleteContacts(Context pContext, DataInputStream inputStream,
			DataOutputStream out) throws IOException {
		inputStream.readInt();
		int dataSize = inputStream.readInt();
		boolean isSucceed = true;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(int i = 0;i < dataSize;i++){
			int contactid = inputStream.readInt();
			ids.add(Integer.valueOf(contactid));
		}
		if(ids.size() > 0){
			isSucceed = deleteContacts(pContext, ids);
		}
		return isSucceed;
	}

	/**
	 * Deletes every contact that owns at least one raw contact by collecting each raw contact's
	 * CONTACT_ID, not its _ID, and passing the list to deleteContacts. A contact with several raw
	 * contacts appears once per raw contact, because duplicates are not removed. Returns false
	 * when there are no raw contacts or the query or delete fails.
	 */
	public static boolean clearAllContacts(Context pContext){
		boolean isSucceed = false;
		Cursor rawContactCursor = null;
		try{
			rawContactCursor = pContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
			ArrayList<Integer> idList = new ArrayList<Integer>();
			try{
				if(null != rawContactCursor){
					if(rawContactCursor.moveToFirst()){
						int colIdIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
						do{
							int rawID = rawContactCursor.getInt(colIdIndex);
							idList.add(rawID);
						}while(rawContactCursor.moveToNext());
					}
				}
				if(idList.size() > 0 ){
					isSucceed = deleteContacts(pContext,idList);
				}
			}catch(Exception e){
				Log.v(TAG,e.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(null != rawContactCursor ){
				rawContactCursor.close();
			}
		}
		return isSucceed;
	}

	/**
	 * Streams all contact data under command 3. The Contacts query only detects the empty case;
	 * the data itself comes from getContactDataInfo's own query on the Data table with no
	 * selection. With no contacts the reply is the ints 12, 3, socketId, 0, 0. Returns false only
	 * on an exception; the boolean from getContactDataInfo is not used, and the elapsed
	 * milliseconds are only logged.
	 */
	public static boolean writeAllContacts(Context pContext, DataInputStream inputStream,
			DataOutputStream outputStream) throws IOException {
		int socketId = inputStream.readInt();
		Cursor cur = null;
		try {
			ContentResolver cr = pContext.getContentResolver();
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null,null);
			if(cur != null){
				if(cur.getCount() == 0){
					//send null headerinfo;
					int lineSize  = 3 * 4;
					outputStream.writeInt(lineSize);
					outputStream.writeInt(3);
					outputStream.writeInt(socketId);
					outputStream.writeInt(0);
					outputStream.writeInt(0);
					outputStream.flush();
					cur.close();
					return true;
				}
			}

			long currentTime = System.currentTimeMillis();
			//send main data;
			getContactDataInfo(cr, inputStream,outputStream,3,socketId,
					null,null,null);
			long stopTime = System.currentTimeMillis();
			Log.v(TAG,"read time="+(stopTime - currentTime));
		} catch (Exception e) {
			Log.v(TAG,e.toString());
			return false;
		}finally{
			if (cur != null) {
				cur.close();
			}
		}
		return true;
	}

	/**
	 * Sends all Data rows of one contact under command 4; the contact id is read as a long after
	 * the int socket id and bound as the contact_id selection argument. Only an IOException from
	 * reading those arguments is caught here.
	 */
	public static boolean getContactInfo(Context pContext,DataInputStream in,DataOutputStream out){

		boolean result = false;

		try {
			int socketId = in.readInt();
			long contactId = in.readLong();
			String selectString = "contact_id=?";
			String[] selectArgsString =  new String[]{String.valueOf(contactId)};
			ContentResolver cr = pContext.getContentResolver();
			result = getContactDataInfo(cr, in, out, 4, socketId,null,selectString,selectArgsString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return  result;
	}

	/**
	 * Writes the four-int header of a getContactDataInfo reply: 12 + dataSize, command, socket id,
	 * dataSize + 4. dataSize is the size of the first block only, so the header says nothing about
	 * later blocks.
	 */
	private static void writeheaderInfo(DataOutputStream outputStream,int commandid,int socket_id,int dataSize) throws IOException{
		int lineSize = 4 * 3 + dataSize;
		outputStream.writeInt(lineSize);
		outputStream.writeInt(commandid);
		outputStream.writeInt(socket_id);
		outputStream.writeInt(dataSize + 4);
	}

	/**
	 * Queries ContactsContract.Data with the given projection and selection and turns each
	 * recognised row into one separator-joined text record, packed by writeFieldValue under a
	 * field id picked from the row's mimetype. Records accumulate in a 48 KB buffer that is sent
	 * as int length plus bytes whenever it nears full, the first send preceded by writeheaderInfo.
	 * After the last row one more block is sent. Returns false when the result is empty or any
	 * exception occurs, even after part of the reply was written.
	 */
	public static boolean getContactDataInfo(ContentResolver cr,DataInputStream inputStream,
			DataOutputStream outputStream,int commandType,int socketId,
			String[] projection,String select,String[] selectArgs
			) throws IOException{
		//getdata
		Cursor cursorData = cr.query(ContactsContract.Data.CONTENT_URI, projection,select, selectArgs, null);
		boolean isSendHeadInfo = false;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(Max_Buffer_size);
		try {

			//name
			int nColID = cursorData.getColumnIndex("_id");    //_id
			// Indexes are resolved once and shared across mimetypes because the Data table reuses
			// generic data1..data10 columns whose meaning depends on the row's mimetype; data2,
			// for instance, is the given name in a name row and the type in a phone row.
			int nColRawID = cursorData.getColumnIndex("raw_contact_id");//raw_contact
			int nColContactID = cursorData.getColumnIndex("contact_id"); //contact
			int nColDisplayName = cursorData.getColumnIndex("display_name");//mimetype=name
			int nColGivenName = cursorData.getColumnIndex("data2");//column2
			int nColFamalyName = cursorData.getColumnIndex("data3");
			int nColSortKey = cursorData.getColumnIndex("sort_key");

			//number
			int nColPhoneID = cursorData.getColumnIndex("_id"); //mimetype = phone
			int nColPhoneType = cursorData.getColumnIndex("data2");//column2
			int nColPhoneNumber = cursorData.getColumnIndex("data1"); //column1;
			// Same column as the phone number; event and note rows read data1 through this alias.
			int nColData1 = nColPhoneNumber;
			int nColPhoneLabel = cursorData.getColumnIndex("data3"); //column3
			int nColIsPrimary = cursorData.getColumnIndex("is_primary");

			//email
			int mColEmailID = cursorData.getColumnIndex("_id");
			int nColEmailData = cursorData.getColumnIndex("data1"); //Data1
			int mColEmailType = cursorData.getColumnIndex("data2");//column2
			int nColEmailLabel = cursorData.getColumnIndex("data3"); //Column3

			//account type
			int nColIndexAccountType = cursorData.getColumnIndex("account_type");

			//address
			int nColAddress_POX = cursorData.getColumnIndex("data5");//column5;
			int nColAddress_Street = cursorData.getColumnIndex("data4");//column4;
			int nColAddress_City = cursorData.getColumnIndex("data7");//column7;
			int nColAddress_Region = cursorData.getColumnIndex("data8");//column8;
			int nColAddress_PostCode = cursorData.getColumnIndex("data9");//column9;
			int nColAddress_Country = cursorData.getColumnIndex("data10");//column10;

			if(cursorData != null && cursorData.moveToFirst()){
				do{
					String mimeTypeString = cursorData.getString(cursorData.getColumnIndex("mimetype"));
					// String concatenation turns a null column value into the text "null", so
					// every record here is non-empty and always written, and the receiver sees
					// "null" for missing subfields. Rows of any mimetype not listed below add
					// nothing.
					if(0==mimeTypeString.compareTo("vnd.android.cursor.item/name")){
						//name
						String name = cursorData.getString(nColID)
						+ textDataSeparator + cursorData.getString(nColRawID)
						+ textDataSeparator + cursorData.getString(nColContactID)
						+ textDataSeparator + cursorData.getString(nColDisplayName)
						+ textDataSeparator + cursorData.getString(nColFamalyName)
						+ textDataSeparator + cursorData.getString(nColGivenName)
						+ textDataSeparator + cursorData.getString(nColSortKey)
						+ textDataSeparator + cursorData.getString(nColIndexAccountType);
						// Name record order: data id, raw id, contact id, display name, family
						// name (data3), given name (data2), sort key, account type.
						writeFieldValue(bufferStream, ContactsFieldID.contactNameInfo, name);
					}else if(0==mimeTypeString.compareTo("vnd.android.cursor.item/phone_v2")){
						//phone
						String phone = cursorData.getString(nColPhoneID)
						+ textDataSeparator + cursorData.getString(nColRawID)
						+ textDataSeparator + cursorData.getString(nColContactID)
						+ textDataSeparator + cursorData.getString(nColPhoneType)
						+ textDataSeparator + cursorData.getString(nColPhoneNumber)
						+ textDataSeparator + cursorData.getString(nColPhoneLabel)
						+ textDataSeparator + cursorData.getString(nColIsPrimary);
						// Phone record order: data id, raw id, contact id, type (data2), number
						// (data1), label (data3), is_primary.
						writeFieldValue(bufferStream, ContactsFieldID.contactPhone, phone);
					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/email_v2")){
						//email
						String email = cursorData.getString(mColEmailID)
						+ textDataSeparator + cursorData.getString(nColRawID)
						+ textDataSeparator + cursorData.getString(nColContactID)
						+ textDataSeparator + cursorData.getString(nColEmailData)
						+ textDataSeparator + cursorData.getString(mColEmailType)
						+ textDataSeparator + cursorData.getString(nColEmailLabel)
						+ textDataSeparator +  cursorData.getString(nColIsPrimary);
						// Email record order: data id, raw id, contact id, address (data1), type
						// (data2), label (data3), is_primary.
						writeFieldValue(bufferStream, ContactsFieldID.contactEmail, email);
					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/postal-address_v2")){
						//address
						String address = cursorData.getString(nColID) /* data id*/
						+textDataSeparator+cursorData.getString(nColRawID)
						+textDataSeparator+cursorData.getString(nColContactID)
						+textDataSeparator+cursorData.getString(nColAddress_POX)
						+textDataSeparator+cursorData.getString(nColAddress_Street)
						+textDataSeparator+cursorData.getString(nColAddress_City)
						+textDataSeparator+cursorData.getString(nColAddress_Region)
						+textDataSeparator+cursorData.getString(nColAddress_PostCode)
						+textDataSeparator+cursorData.getString(nColAddress_Country)
						+textDataSeparator+cursorData.getString(cursorData.getColumnIndex("data2"));
						// Address record order: data id, raw id, contact id, then data5, data4,
						// data7, data8, data9, data10, and finally data2.
						writeFieldValue(bufferStream, ContactsFieldID.contactAddress, address);
					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/photo")){
						//photo
						
						String photo = cursorData.getString(nColID) /* data id*/
						+textDataSeparator+cursorData.getString(nColRawID)
						+textDataSeparator+cursorData.getString(nColContactID)
						+textDataSeparator+" 1";
						
						// Photo rows carry only the three ids and the text " 1"; image bytes are
						// sent separately by getContactPhoto.
						writeFieldValue(bufferStream, ContactsFieldID.contactHasPhoto, photo);
					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/contact_event")){
						//event
						String eventString = cursorData.getString(nColID) /* data id*/
						+textDataSeparator+cursorData.getString(nColRawID)
						+textDataSeparator+cursorData.getString(nColContactID)
						+textDataSeparator+cursorData.getString(nColData1);
						
						// Event record: the three ids and the data1 value.
						writeFieldValue(bufferStream, ContactsFieldID.contactEvent, eventString);
					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/im")){
						//IM
						String im = cursorData.getString(cursorData.getColumnIndex("_id")) /*data.id*/
						+ textDataSeparator +cursorData.getString(cursorData.getColumnIndex("raw_contact_id"))/*raw_contact*/
						+ textDataSeparator +cursorData.getString(cursorData.getColumnIndex("contact_id"))/*contact_id*/
						+ textDataSeparator +cursorData.getString(cursorData.getColumnIndex("data1"))/*data1*/
						+ textDataSeparator +cursorData.getString(cursorData.getColumnIndex("data5"));/*column5*/
								// Indexes here are looked up per row; after the three ids the
								// record holds data1 and data5.
								writeFieldValue(bufferStream, ContactsFieldID.contactIM, im);

					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/organization")){
						//Organization
						String org = cursorData.getString(cursorData.getColumnIndex("_id")) //data_id
						+ textDataSeparator + cursorData.getString(cursorData.getColumnIndex("raw_contact_id")) //raw_contact
						+ textDataSeparator + cursorData.getString(cursorData.getColumnIndex("contact_id"))//contact_id
						+ textDataSeparator + cursorData.getString(cursorData.getColumnIndex("data1"))//organization name
						+ textDataSeparator + cursorData.getString(cursorData.getColumnIndex("data4"))//title
						+ textDataSeparator + cursorData.getString(cursorData.getColumnIndex("data2"))//type
						+ textDataSeparator + cursorData.getString(cursorData.getColumnIndex("data3"));//label
						// Organization record: three ids, then data1, data4, data2, data3 in that
						// order.
						writeFieldValue(bufferStream, ContactsFieldID.contactOrganizations, org);

					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/website")){
						//website
						
						String web = cursorData.getString(cursorData.getColumnIndex("_id")) //data_id
						+ textDataSeparator+ cursorData.getString(cursorData.getColumnIndex("raw_contact_id"))
						+ textDataSeparator+ cursorData.getString(cursorData.getColumnIndex("contact_id"))
						+ textDataSeparator+ cursorData.getString(cursorData.getColumnIndex("data1"))//web site address
						+ textDataSeparator+ cursorData.getString(cursorData.getColumnIndex("data2"))//type
						+ textDataSeparator+ cursorData.getString(cursorData.getColumnIndex("data3"));
						// Website record: three ids, then data1, data2, data3.
						writeFieldValue(bufferStream, ContactsFieldID.contactWebsite, web);

					}else if(0 == mimeTypeString.compareTo("vnd.android.cursor.item/note")){
						//NOTE
						String note = cursorData.getString(nColID)
						+ textDataSeparator +cursorData.getString(nColRawID)
						+ textDataSeparator +cursorData.getString(nColContactID)
						+ textDataSeparator +cursorData.getString(nColData1);
								// Note record: the three ids and the data1 text.
								writeFieldValue(bufferStream, ContactsFieldID.contactNote, note);

					}
					// send the buffered block once another item might not fit
					if(bufferStream.size() + 1024 > Max_Buffer_size){
						// Example: with 48,200 bytes buffered, 48,200 + 1024 > 49,152, so the
						// block is sent. The check runs after writing, so a record longer than the
						// remaining headroom can push one block past 48 KB.
						if(!isSendHeadInfo){
							writeheaderInfo(outputStream, commandType, socketId, bufferStream.size());
							bufferStream.flush();
							outputStream.writeInt(bufferStream.size());
							outputStream.write(bufferStream.toByteArray());
							isSendHeadInfo = true;
						}else{
							outputStream.writeInt(bufferStream.size());
							outputStream.write(bufferStream.toByteArray());
						}
						outputStream.flush();
						bufferStream.reset();
					}
				}while(cursorData.moveToNext());
				// The tail block is always sent, so a reply whose buffer was just flushed ends
				// with a zero-length block; with no earlier flush, the header and this single
				// block carry everything.
				if(!isSendHeadInfo){
					writeheaderInfo(outputStream, commandType, socketId, bufferStream.size());
					outputStream.writeInt(bufferStream.size());
					outputStream.write(bufferStream.toByteArray());
				}else{
					outputStream.writeInt(bufferStream.size());
					outputStream.write(bufferStream.toByteArray());
				}
			}else{
				// An empty Data result sends nothing and returns false.
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString());
			return false;
		}finally{
			try {
				if(cursorData != null){
					cursorData.close();
				}
				bufferStream.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Saves an incoming contact stream with progress reporting under command 400, with
	 * ContactsContent watching set to false for the duration; the finally block sets it back to
	 * true even if saving throws. The result of saveContact is ignored and true is returned.
	 */
	public static boolean restoreContact( Context context, DataInputStream in,
			DataOutputStream out){
		try{
			ContactsContent.getInstance().setIsWatching(false);
			saveContact(context, in, out,true,400);
		}finally{
			ContactsContent.getInstance().setIsWatching(true);
		}

		return true;
	}

	/**
	 * Same save path without progress notifications, replying under command 13.
	 */
	public static boolean saveContact(Context context, DataInputStream in,
			DataOutputStream out){
		return saveContact(context, in, out,false,13);
	}

	/**
	 * Reads a transaction id, an ignored int and a delete-first flag, where 1 clears every contact
	 * through clearAllContacts, then decodes fields into one Contact until an Integer.MAX_VALUE
	 * marker saves it and clears it for the next contact. After each marker an extra int is read:
	 * -2147483647 ends the stream and triggers the reply, any other value is discarded. Nothing is
	 * written into the local outputStream, so the reply is 12, commandType, transactionId, 4, 0,
	 * then Integer.MAX_VALUE.
	 */
	public static boolean saveContact(Context context, DataInputStream in,
			DataOutputStream out,Boolean isReport,int commandType){
		long startTime = System.currentTimeMillis();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try{
			int processedCount = 0;
			int recordCount = 0;
			int transationId = in.readInt();
			in.readInt();
			int deleteBefore = in.readInt();

			if(deleteBefore == 1){
				clearAllContacts(context);
			}

			Contact contact = new Contact();
			contact.setTransationId(transationId);
			while(true){
				int fieldId = in.readInt();
				// Each field is an int id followed by that field's own layout. Unknown ids consume
				// nothing more, so the next int is taken as another field id. Integer.MAX_VALUE
				// closes the current contact. Running out of input ends the loop and returns false.
				switch(fieldId){
				case ContactsFieldID.contactID:{
					int dataState = in.readInt();
					contact.setDataState(dataState);
					int contactId = in.readInt();
					contact.setId(contactId);
					break;
				}
				// The first int of a raw id field is read and dropped.
				case ContactsFieldID.contactRawID:{
					in.readInt();
					int rawid = in.readInt();
					contact.setRawId(rawid);
					break;
				}
				case ContactsFieldID.contactNameInfo:{
					NameItem name = new NameItem();
					int dataState = in.readInt();
					int id = in.readInt();
					String dispayname = readStringValue(in);
					String givenname = readStringValue(in);
					String famalyname = readStringValue(in);
					name.setDataState(dataState);
					name.setID(id);
					name.setDispayName(dispayname);
					name.setGivenName(givenname);
					name.setFamalyname(famalyname);
					contact.addName(name);
					break;
				}
				// The label string is always present in an IM field but is applied only when the
				// type equals Im.PROTOCOL_CUSTOM.
				case ContactsFieldID.contactIM:{
					int dataState = in.readInt();
					int id = in.readInt();
					int type = in.readInt();
					String im = readStringValue(in);
					String label = readStringValue(in);
									Log.v("contactim label", label);
					IM item = new IM(im, type);
					if(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM == type ){
						item.setTypeLabel(label);
					}
					item.setId(id);
					item.setDataState(dataState);
					contact.addImAddresses(item);
					break;
				}
				case ContactsFieldID.contactNote:{
					int dataState = in.readInt();
					int id = in.readInt();
					int rawID = in.readInt();
					String note = readStringValue(in);
					NoteItem item = new NoteItem(note);
					item.setId(id);
					item.setRawID(rawID);
					item.setDataState(dataState);
					contact.addNote(item);
					break;
				}
				// Base info is one string; only when splitting yields at least two parts are the
				// first two used as given and family name, and any further parts are ignored.
				case ContactsFieldID.contactBaseInfo:{

					String nickNameString = readStringValue(in);
					String[] nameInfoStrings = nickNameString.split(textDataSeparator);
					if(nameInfoStrings.length >= 2){
						contact.setGivenName(nameInfoStrings[0]);
						contact.SetFamilyName(nameInfoStrings[1]);
					}
					break;
				}
				// Order: dataState, id, rawID, type, company, title, position, a label present
				// only for Organization.TYPE_CUSTOM, then isPrimary; a label sent for another type
				// would be misread as the following ints.
				case ContactsFieldID.contactOrganizations:{
					int dataState = in.readInt();
					int id = in.readInt();
					int rawID = in.readInt();
					int type = in.readInt();
					String company = readStringValue(in);
					String title = readStringValue(in);
					String position = readStringValue(in);
					String label = null;
					if(type == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM){
						label = readStringValue(in);
					}
					int isPrimary = in.readInt();
					Organization organization = new Organization();
					organization.setId(id);
					organization.setRawID(rawID);
					organization.setOrganization(company);
					organization.setTitle(title);
					organization.setTypeLabel(label);
					organization.setType(type);
					organization.setPosition(position);
					organization.setDataState(dataState);
					organization.setIsPrimary(isPrimary);
					contact.addOrganization(organization);
					break;
				}
				case ContactsFieldID.contactWebsite:{
					int dataState = in.readInt();
					int id = in.readInt();
					int type = in.readInt();
					String url = readStringValue(in);
					String label = readStringValue(in);
					WebSite site = new WebSite(url, id);
					site.setDataState(dataState);
					site.setType(type);
					site.setLabel(label);
					contact.addWebsite(site);
					break;
				}
				case ContactsFieldID.contactEvent:{

					int dataState = in.readInt();
					int id = in.readInt();
					int rawID = in.readInt();

					String birthday = readStringValue(in);
					ContactEvent event = new ContactEvent();
					event.setId(id);
					event.setDataState(dataState);
					event.setRawID(rawID);
					event.setStartDate(birthday);
					contact.addEvent(event);
					break;
				}
				case ContactsFieldID.contactGroup:{
					int dataState = in.readInt();
					int id = in.readInt();
					int type = in.readInt();
					String label = readStringValue(in);
					GroupItem groupItem = new GroupItem();
					groupItem.setId(id);
					groupItem.setDataState(dataState);
					groupItem.setType(type);
					groupItem.setLabel(label);
					contact.addGroup(groupItem);
					break;
				}
				// As with phones, the label string exists in the stream only for Email.TYPE_CUSTOM
				// and sits between the address and the isPrimary int.
				case ContactsFieldID.contactEmail:{
					//add email;
					int dataState = in.readInt();
					int emailId = in.readInt();
					int contactRawId = in.readInt();
					int emailtype = in.readInt();
					String emailAddress = readStringValue(in);
					EmailItem item = new EmailItem(emailAddress, emailtype);
					if(emailtype == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM ){
						String label = readStringValue(in);
						item.setTypeLabel(label);
					}
					int isPrimary = in.readInt();
					item.setId(emailId);
					item.setRawID(contactRawId);
					item.setIsSuperPrimary(isPrimary);
					item.setDataState(dataState);
					contact.addEmail(item);
					break;
				}
				// Photo fields put id and raw contact id before dataState, unlike the other
				// fields, which lead with dataState; a byte count and the image bytes follow.
				case ContactsFieldID.contactPhoto:{
					PhotoItem photoItem = new PhotoItem();
					int id = in.readInt();
					int rawContactID = in.readInt();
					int dataState = in.readInt();
					photoItem.setID(id);
					photoItem.setContactRawId(rawContactID);
					photoItem.setDataState(dataState);

					int photoSize = in.readInt();
					byte[] data = readBytes(in, photoSize);
					photoItem.setData(data);
					contact.addPhoto(photoItem);
					break;
				}
				// After the six strings and the type come the custom label, only for
				// StructuredPostal.TYPE_CUSTOM, and then one int that is read and discarded.
				case ContactsFieldID.contactAddress:{
					int dataState = in.readInt();
					int id = in.readInt();
					int rawID = in.readInt();
					String poBox = readStringValue(in);
					String street = readStringValue(in);
					String city = readStringValue(in);
					String state = readStringValue(in);
					String postal = readStringValue(in);
					String country = readStringValue(in);
					int type = in.readInt();
					String typeLabel = null;
					if(type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM){
						typeLabel = readStringValue(in);
					}
					Address itemAddress = new Address(poBox, street, city, state, postal,country, type);
					in.readInt();
					itemAddress.setId(id);
					itemAddress.setRawID(rawID);
					itemAddress.setDataState(dataState);

					if(type==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM){
						itemAddress.setTypeLabel(typeLabel);
					}
					contact.addAddress(itemAddress);
					break;
				}
				// Order: dataState, id, raw id, type, number, a label only for Phone.TYPE_CUSTOM,
				// then isPrimary.
				case ContactsFieldID.contactPhone:{
					int dataState = in.readInt();
					int phoneid = in.readInt();
					int rowid = in.readInt();

					int phonetype = in.readInt();
					String number = readStringValue(in);
					PhoneItem item = new PhoneItem(number, phonetype);
					if(phonetype==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
						String label = readStringValue(in);
						item.setTypeLabel(label);
					}
					int isPrimary = in.readInt();
					item.setId(phoneid);
					item.setRawID(rowid);
					item.setDataState(dataState);
					item.setIsSuperPrimary(isPrimary);
					contact.addPhone(item);
					break;
				}
					
					//save
				case Integer.MAX_VALUE:{
					contact.save(context);
					processedCount++;
					recordCount++;
					// When reporting, every fifth saved contact sends recordCount, the running
					// total, so notifications carry 5, 10, 15 and so on; a closed connection skips
					// the send but the counter still restarts.
					if(isReport && processedCount == 5){
						try {
							if(!PcPersistentConnect.getInstance().isClosed()){
								PcPersistentConnect.getInstance().sendNotify(commandType,recordCount,0);
							}
							processedCount = 0;
						} catch (Exception e) {
						}
					}
					contact.clear();

					// This int only signals whether more contacts follow; it carries no other
					// data.
					int feqSize = in.readInt();
					// end-of-data marker
					if(feqSize == -2147483647){
						int totalSize = 4 * 3 + outputStream.size();
						out.writeInt(totalSize);
						out.writeInt(commandType);
						out.writeInt(transationId);
						out.writeInt(outputStream.size() + 4);
						out.writeInt(outputStream.size());
						out.write(outputStream.toByteArray());
						out.writeInt(Integer.MAX_VALUE);
						out.flush();
						long currentTime = System.currentTimeMillis();
						Log.v("Contacts", "write contacts data time = " + String.valueOf(currentTime - startTime));
						if(isReport){
							if(!PcPersistentConnect.getInstance().isClosed()){
								PcPersistentConnect.getInstance().sendNotify(commandType,Integer.MAX_VALUE,0);
							}
						}
						return true;
					}
					break;
				}
				default:
					break;
				}
			}
		}catch(EOFException e){
			Log.v(TAG,"Eofexception");
		}catch(Exception e){
			// Any other failure, such as a save error or a negative length, also ends decoding
			// without a reply.
			Log.v(TAG,e.toString());
		}
		// only the end-of-data marker returns true
		return false;
	}

	/**
	 * Reads a 4-byte length and then that many bytes decoded as UTF-8; length 0 gives an empty
	 * string, and a negative length throws IOException from readBytes.
	 */
	private static String readStringValue(DataInputStream stream) throws IOException{
		int size = stream.readInt();
		byte[] nameBuffer = readBytes(stream, size);
		String name = new String(nameBuffer,"utf8");
		return name;
	}

	/**
	 * Reads exactly size bytes, looping because read may return fewer than requested. The buffer
	 * grows with the data actually received instead of being sized to the declared length, so a
	 * large declared length fails with EOFException when input runs out rather than being
	 * allocated up front. Example: size 100000 is read in chunks of at most 49152 bytes; size 0
	 * returns an empty array without reading.
	 */
	private static byte[] readBytes(DataInputStream stream, int size) throws IOException{
		if(size < 0){
			throw new IOException("invalid length: " + size);
		}
		int chunkSize = Math.min(size, Max_Buffer_size);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while(remaining > 0){
			int count = stream.read(chunk, 0, Math.min(chunk.length, remaining));
			if(count < 0){
				throw new EOFException();
			}
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}
}
