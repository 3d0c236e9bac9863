/*
 * Moves SMS data between the device's message provider and external storage in four ways, chosen
 * by process. Export writes every message as one XML file, and import reads such a file back.
 * Backup archives the telephony provider's database and attachment folder through a root shell,
 * and restore unpacks that archive after checking it against the SHA-256 recorded at backup time.
 * Each path first asks or checks on the calling thread, then shows a progress dialog and hands the
 * work to a low-priority worker thread that also listens for the dialog's cancel. Workers report
 * back through handler, and they share the one instance's mContext and mProgressDialog.
 */
package com.caltetor.pcassist.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.caltetor.pcassist.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StorageUtils {

	/**
	 * Replaced on every process call; the handler and the workers read it, so it holds the context
	 * of the latest request.
	 */
	private Context mContext;
	
	/**
	 * Sorting by address first keeps each sender's messages adjacent, which lets the export open
	 * one address element per run of equal addresses.
	 */
	public static final String DEFAULT_SORT_ORDER = "address, date ASC";
	public static final String BACKUP_PATH = "/sdcard/smsexport/";
	public static final String BACKUP_TAG = "sms";
	/**
	 * Column order matters: the export reads the cursor by index 0 to 5 in this order.
	 */
	private final String[] SMS_PROJECTION = new String[] {
			"address", "date", "read",
			"status", "type", "body" };

	/**
	 * Message codes that worker threads send to handler: a toast on done or failure, and for
	 * INFO_KILL a dialog offering to restart the phone process.
	 */
	private static final int INFO_DONE 		= 1;
	private static final int INFO_FAILURE 	= 2;
	private static final int INFO_KILL 		= 3;

	public enum BackupType {
		EXPORT, IMPORT, BACKUP, RESTORE
	}

	private static Uri smsUri = Uri.parse("content://sms");
	/**
	 * Index picked in the import dialog; -1 means the user has not touched the list.
	 */
	int listId = -1;

	/**
	 * One instance is reused across calls, so its handler stays bound to the looper of whichever
	 * thread made the first call.
	 */
	private static StorageUtils mStorageUtils = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Default export name of 14 digits from year to second, so names made this way sort by time.
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	StorageUtils() {
	}

	/**
	 * Creates the shared instance on first use, points it at the caller's context, then runs one
	 * of the four flows. The first call must come from a thread with a Looper, because the handler
	 * field is built with the instance.
	 */
	public static void process(Context context, BackupType type) {
		if (mStorageUtils == null)
			mStorageUtils = new StorageUtils();
		mStorageUtils.mContext = context;
		switch (type) {
		case EXPORT:
			mStorageUtils.exportSms(context);
			break;
		case IMPORT:
			mStorageUtils.importSms(context);
			break;
		case BACKUP:
			mStorageUtils.backupDB(context);
			break;
		case RESTORE:
			mStorageUtils.restoreDB(context);
			break;
		}
	}

	// handles the result notifications
	private Handler handler = new Handler() {
		// Runs on the thread that created the instance, so the worker threads can trigger toasts
		// and dialogs there.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INFO_DONE:
				Toast.makeText(mContext, R.string.info_done, Toast.LENGTH_SHORT)
						.show();
				break;
			case INFO_FAILURE:
				Toast.makeText(mContext, R.string.info_failure,
						Toast.LENGTH_SHORT).show();
				break;
			case INFO_KILL:
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.pref_title_restore)
						.setMessage(
								mContext.getString(R.string.info_done) + '\n'
										+ mContext.getString(R.string.info_kill))
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// Through a root shell, lists processes, keeps the line for
									// com.android.phone, squeezes runs of spaces and takes field
									// 2, the PID, to kill that process so it starts again with the
									// restored files.
									Process process = Runtime.getRuntime().exec("su");
									DataOutputStream os = new DataOutputStream(process.getOutputStream());
									os.writeBytes("kill $(ps | grep com.android.phone | tr -s ' ' | cut -d ' ' -f2)\n");
									os.writeBytes("exit\n");
									os.flush();
									process.waitFor();
								} catch (Exception e) {
								}
								// Ends this app's own process as well, whether or not the shell
								// step worked.
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).show();
			}
		}
	};

	private void backupDB(Context context) {
		String state = Environment.getExternalStorageState();
		// The archive goes to external storage, so without mounted media nothing starts.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			new AlertDialog.Builder(context).setTitle(R.string.pref_title_backup)
					.setMessage(R.string.info_need_sdcard)
					.setIcon(android.R.drawable.ic_dialog_email)
					.setPositiveButton(android.R.string.ok, null).show();
		} else {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(context.getText(R.string.pref_title_backup) + "\u2026");
			mProgressDialog.setIndeterminate(true);

			// The worker is also the dialog's cancel listener, so backing out of the spinner
			// destroys the root shell.
			BackupThread thread = new BackupThread();
			thread.setPriority(Thread.MIN_PRIORITY);

			mProgressDialog.setOnCancelListener(thread);

			mProgressDialog.show();
			thread.start();
		}
	}

	private void restoreDB(Context context) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			new AlertDialog.Builder(context).setTitle(R.string.pref_title_restore)
					.setMessage(R.string.info_need_sdcard)
					.setIcon(android.R.drawable.ic_dialog_email)
					.setPositiveButton(android.R.string.ok, null).show();
		} else {
			// Same fixed path that BackupThread writes.
			String backupFile = "/sdcard/mmssms.tar";
			File file = new File(backupFile);
			if (!file.exists()) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.pref_title_restore)
						.setMessage(R.string.info_file_not_found)
						.setPositiveButton(android.R.string.ok, null).show();
			} else {
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(context.getText(R.string.pref_title_restore) + "\u2026");
				mProgressDialog.setIndeterminate(true);

				RestoreThread thread = new RestoreThread();
				thread.setPriority(Thread.MIN_PRIORITY);

				mProgressDialog.setOnCancelListener(thread);

				mProgressDialog.show();
				thread.start();
			}
		}
	}

	/**
	 * Lets the user pick one .xml file from BACKUP_PATH and starts ImportThread on it behind a
	 * horizontal progress bar.
	 */
	private void importSms(Context context) {

		File f = new File(BACKUP_PATH);
		if (!f.exists()) {
			Toast.makeText(context, R.string.info_file_not_found, Toast.LENGTH_SHORT).show();
		} else {
			// Yields bare file names relative to BACKUP_PATH, which is why the chosen one is
			// appended to that path below.
			final String[] fs = f.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".xml");

				}

			});

			if (fs.length == 0) {
				Toast.makeText(context, R.string.info_file_not_found, Toast.LENGTH_SHORT).show();
			} else {
				listId = -1;
				new AlertDialog.Builder(context)
						.setTitle(R.string.pref_title_import)
						.setIcon(android.R.drawable.ic_dialog_email)
						.setSingleChoiceItems(fs, 0,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										listId = whichButton;
									}
								})
						.setPositiveButton(android.R.string.ok,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (fs.length <= 0)
											return;
										// Item 0 is pre-checked in the list, so an untouched
										// choice means the first file.
										if (listId == -1)
											listId = 0;
										File importFile = new File(BACKUP_PATH
												+ fs[listId]);
										mProgressDialog = new ProgressDialog(
												context);
										mProgressDialog
												.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										mProgressDialog
												.setTitle(context
														.getString(R.string.pref_title_import));
										mProgressDialog
												.setMessage(context
														.getString(R.string.pref_summary_import));
										mProgressDialog.setProgress(0);

										ImportThread thread = new ImportThread(
												importFile, context);
										thread.setPriority(Thread.MIN_PRIORITY);
										mProgressDialog
												.setButton(
														DialogInterface.BUTTON_NEGATIVE,
														context.getString(android.R.string.cancel),
														thread);
										mProgressDialog.show();
										thread.start();
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		}
	}

	/**
	 * Asks for a file name, then on OK checks for messages, mounted storage and the folder before
	 * starting ExportThread; each failing check closes the cursor and shows a toast.
	 */
	private void exportSms(Context context) {
		final String backupName = mSimpleDateFormat.format(new Date());
		EditText edit = new EditText(context);
		edit.setText(backupName);

		new AlertDialog.Builder(context)
				.setView(edit)
				.setTitle(R.string.pref_title_export)
				.setIcon(android.R.drawable.ic_dialog_email)
				.setPositiveButton(
						android.R.string.ok,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Reads every message from the SMS provider, grouped by address
								// and oldest first within each address.
								Cursor cur = context.getContentResolver()
										.query(smsUri, SMS_PROJECTION, null,
												null, DEFAULT_SORT_ORDER);
								if (cur.getCount() < 1) {
									Toast.makeText(context, R.string.info_no_empty,
											Toast.LENGTH_SHORT).show();
									if (cur != null)
										cur.close();
								} else {
									if (!Environment.getExternalStorageState()
											.equals(Environment.MEDIA_MOUNTED)) {
										Toast.makeText(context,
												R.string.info_need_sdcard,
												Toast.LENGTH_SHORT).show();
										if (cur != null)
											cur.close();
									} else {
										File f = new File(BACKUP_PATH);
										if (!f.exists()) {
											if (!f.mkdirs()) {
												Toast.makeText(context,
														R.string.info_need_sdcard,
														Toast.LENGTH_SHORT)
														.show();
												if (cur != null)
													cur.close();
												return;
											}
										}

										// The name is whatever the field holds plus .xml, so an
										// edited name such as backup1 gives
										// /sdcard/smsexport/backup1.xml; a file already there is
										// overwritten when the worker opens it.
										File exportFile = new File(BACKUP_PATH,
												edit.getText() + ".xml");
										if (!exportFile.exists()) {
											try {
												exportFile.createNewFile();
											} catch (Exception e) {
												Toast.makeText(
														context,
														R.string.info_failure,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
										mProgressDialog = new ProgressDialog(
												context);
										mProgressDialog
												.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										mProgressDialog
												.setTitle(context
														.getString(R.string.pref_title_export));
										mProgressDialog
												.setMessage(context
														.getString(R.string.pref_summary_export));
										mProgressDialog.setProgress(0);
										// One progress step per row, matching the worker's
										// increment per message.
										mProgressDialog.setMax(cur.getCount());

										// The worker takes the cursor over and closes it when
										// done.
										ExportThread thread = new ExportThread(exportFile, cur);
										thread.setPriority(Thread.MIN_PRIORITY);
										mProgressDialog
												.setButton(
														DialogInterface.BUTTON_NEGATIVE,
														context.getResources()
																.getString(
																		android.R.string.cancel),
														thread);
										mProgressDialog.show();
										thread.start();
									}
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Marks the conversation as read
	 */
	public void setThreadRead(Context ctx, long threadId) {
		// Only positive ids update anything; zero or a negative id leaves the provider untouched.
		if (0 < threadId) {
			ContentValues values = new ContentValues(1);
			values.put("read", 1);
			// Appending the id to the conversations URI applies read = 1 to the messages of that
			// one conversation.
			ctx.getContentResolver().update(
					ContentUris.withAppendedId(
							Uri.parse("content://sms/conversations"), threadId),
					values, null, null);
		}
	}

	/**
	 * Writes the cursor's rows as one XML document. It also serves as the dialog's cancel button
	 * and back-key listener, and both stop the loop before the next row.
	 */
	private class ExportThread extends Thread implements
			DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

		boolean mCanceled = false;
		File backupFile = null;
		Cursor cursor = null;

		public ExportThread(File file, Cursor cur) {
			backupFile = file;
			cursor = cur;
		}

		@Override
		public void run() {
			try {
				int addressCount = 0;
				PrintStream out = new PrintStream(new FileOutputStream(
						backupFile));
				// The whole document is built in memory and printed once after the loop, so
				// nothing reaches the file until all rows are read.
				StringBuffer smsBuffer = new StringBuffer();
				smsBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				smsBuffer.append("<smss date=\"" + System.currentTimeMillis()
						+ "\">");
				String currentAddress = null;

				while (cursor.moveToNext() && !mCanceled) {
					String address = cursor.getString(0);
					long date = cursor.getLong(1);
					int read = cursor.getInt(2);
					int status = cursor.getInt(3);
					int type = cursor.getInt(4);
					// an attribute keeps its line breaks and tabs only as character references
					String body = TextUtils.htmlEncode(cursor.getString(5)).replace("\n", "&#10;")
							.replace("\r", "&#13;").replace("\t", "&#9;");
					// a message with no address, such as a draft, goes under an empty one
					if (address == null)
						address = "";
					// A change of address closes the previous element from the second group on and
					// opens a new one. For example, rows A, A, B give <address A> sms sms
					// </address><address B> sms, and the last row adds the final close tag.
					if (!address.equals(currentAddress)) {
						currentAddress = address;
						addressCount++;
						if (addressCount > 1) {
							smsBuffer.append("</address>");
						}
						smsBuffer.append("<address data=\"" + TextUtils.htmlEncode(address)
								+ "\">");
					}
					smsBuffer.append("<sms date=\"" + date + "\" read=\""
							+ read + "\" status=\"" + status + "\" type=\""
							+ type + "\" body=\"" + body + "\"/>");
					if (cursor.isLast()) {
						smsBuffer.append("</address>");
					}
					mProgressDialog.incrementProgressBy(1);
				}
				cursor.close();

				smsBuffer.append("</smss>");
				out.println(smsBuffer.toString());
				out.flush();
				out.close();
				// Short pause before filling the bar and closing the dialog, so the finished state
				// is visible.
				Thread.sleep(500);
				mProgressDialog
						.setProgress(mProgressDialog.getMax());
				mProgressDialog.dismiss();
			} catch (Exception e) {
				mProgressDialog.dismiss();
				e.printStackTrace();
			} 
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mCanceled = true;
			mProgressDialog.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			mCanceled = true;
		}
	}

	/**
	 * Restores the archive through a root shell; cancelling its spinner destroys that shell.
	 */
	private class RestoreThread extends Thread implements
			DialogInterface.OnCancelListener {
		Process process = null;

		public RestoreThread() {
		}

		@Override
		public void run() {
			DataOutputStream os = null;
			try {
				// only the archive that the backup wrote is restored, from a private copy of it
				File tmp = new File(mContext.getCacheDir(), "mmssms.tar");
				// digest copies the sdcard archive into the app cache while hashing it, so the
				// bytes checked are the bytes extracted. With no recorded hash, getString returns
				// null, equals fails, and restore reports failure.
				if (!digest(new File("/sdcard/mmssms.tar"), tmp).equals(
						mContext.getSharedPreferences(BACKUP_TAG, 0).getString("mmssms.tar", null))) {
					tmp.delete();
					handler.sendEmptyMessage(INFO_FAILURE);
					return;
				}
				process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());
				// Clears the attachment folder first, so parts absent from the archive do not stay
				// beside the restored ones.
				os.writeBytes("rm -r /data/data/com.android.providers.telephony/app_parts/*\n");
				// The z flag matches the gzip that the backup wrote with -czvf, and archive paths
				// are relative to the provider folder.
				os.writeBytes("tar -xzvf " + tmp.getPath() + " -C /data/data/com.android.providers.telephony\n");
				os.writeBytes("exit\n");
				os.flush();
				// the shell exits with tar's status
				boolean succeeded = process.waitFor() == 0;
				tmp.delete();
				handler.sendEmptyMessage(succeeded ? INFO_KILL : INFO_FAILURE);
			} catch (Exception e) {
				handler.sendEmptyMessage(INFO_FAILURE);
			} finally {
				try {
					if (os != null)
						os.close();
					process.destroy();
				} catch (Exception e) {
				}
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			process.destroy();
		}
	}

	private class BackupThread extends Thread implements
			DialogInterface.OnCancelListener {
		Process process = null;

		public BackupThread() {
		}

		@Override
		public void run() {
			DataOutputStream os = null;
			try {
				// Archives the database file and the attachment folder relative to the provider
				// folder, so restore can unpack them there with -C.
				process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());
				os.writeBytes("tar -czvf /sdcard/mmssms.tar -C /data/data/com.android.providers.telephony databases/mmssms.db app_parts \n");
				os.writeBytes("exit\n");
				os.flush();
				// the shell exits with tar's status; an older archive left there is no success
				boolean succeeded = process.waitFor() == 0;
				File tmp = new File("/sdcard/mmssms.tar");
				// Records the new archive's hash for restore to check, and only when tar exited
				// with status 0.
				if (succeeded)
					mContext.getSharedPreferences(BACKUP_TAG, 0).edit()
							.putString("mmssms.tar", digest(tmp, null)).commit();
				handler.sendEmptyMessage(succeeded ? INFO_DONE : INFO_FAILURE);
			} catch (Exception e) {
				handler.sendEmptyMessage(INFO_FAILURE);
			} finally {
				try {
					if (os != null)
						os.close();
					process.destroy();
				} catch (Exception e) {
				}
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			process.destroy();
		}
	}

	/** The file's SHA-256 in hex, copying it to copy on the way when copy is not null. */
	private static String digest(File file, File copy) throws Exception {
		// The hash is updated and the copy written from the same buffer, so one read pass does
		// both.
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		FileInputStream in = new FileInputStream(file);
		FileOutputStream out = copy == null ? null : new FileOutputStream(copy);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				md.update(buffer, 0, n);
				if (out != null)
					out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
		// Signum 1 reads the bytes as a positive number, and leading zeros are not padded, the
		// same way for the stored and the checked hash.
		return new java.math.BigInteger(1, md.digest()).toString(16);
	}

	/**
	 * Parses an exported XML file and inserts its messages into the SMS provider; the dialog's
	 * cancel button or back key stops it.
	 */
	private class ImportThread extends Thread implements
			DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		boolean mCanceled = false;
		File restoreFile;
		Context mContext;

		public ImportThread(File restoreFile, Context context) {
			this.restoreFile = restoreFile;
			this.mContext = context;
		}

		@Override
		public void run() {
			Document dom = null;

			try {
				FileInputStream fis = new FileInputStream(restoreFile);
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// entity references in the imported file are not expanded
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				dom = db.parse(new InputSource(fis));
				fis.close();
			} catch (Exception e) {
				try {
					mProgressDialog.dismiss();
					handler.sendEmptyMessage(INFO_FAILURE);
				} catch (Exception e1) {
				}
				return;
			}

			// getElementsByTagName searches the whole tree, so the sms list counts every message
			// for the progress maximum.
			NodeList addressNodes = dom.getElementsByTagName("address");
			NodeList smsNodes = dom.getElementsByTagName("sms");
			int addressCounter = addressNodes.getLength();

			mProgressDialog.setMax(smsNodes.getLength());
			mProgressDialog.setProgress(0);
			// The root is expected to be the export's smss element, whose date attribute is the
			// export time in milliseconds.
			String backupDate = dom.getFirstChild().getAttributes().item(0)
					.getNodeValue();

			// remove the messages up to the backup date
			mContext.getContentResolver().delete(smsUri, "date<=?",
					new String[] { backupDate });

			// mCanceled is checked only between address groups, so a cancel still finishes the
			// current group's inserts.
			for (int i = 0; i < addressCounter && !mCanceled; i++) {
				String address = addressNodes.item(i).getAttributes().item(0)
						.getNodeValue();
				// Every child of an address element is read as an sms element, which holds for
				// files the export writes because it puts no whitespace between tags.
				int smsCounter = addressNodes.item(i).getChildNodes().getLength();

				for (int j = 0; j < smsCounter; j++) {

					Node childNode = addressNodes.item(i).getChildNodes().item(j);

					long date = Long.parseLong(childNode.getAttributes()
							.item(0).getNodeValue());
					int read = Integer.parseInt(childNode.getAttributes()
							.item(1).getNodeValue());
					int status = Integer.parseInt(childNode.getAttributes()
							.item(2).getNodeValue());
					int type = Integer.parseInt(childNode.getAttributes()
							.item(3).getNodeValue());
					String body = childNode.getAttributes().item(4)
							.getNodeValue();
					ContentValues values = new ContentValues(6);
					values.put("address", address);
					values.put("date", date);
					values.put("read", read);
					values.put("status", status);
					values.put("type", type);
					values.put("body", body);
					mContext.getContentResolver().insert(smsUri, values);

					mProgressDialog.incrementProgressBy(1);
				}
			}
			// Fills the bar even after a cancel, then pauses before dismissing, as the export
			// does.
			mProgressDialog.setProgress(mProgressDialog.getMax());
			setThreadRead(mContext, 0);
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			mProgressDialog.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Back key only sets the flag, since the dialog is already closing.
			mCanceled = true;

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mCanceled = true;
			mProgressDialog.dismiss();
		}

	}
}
