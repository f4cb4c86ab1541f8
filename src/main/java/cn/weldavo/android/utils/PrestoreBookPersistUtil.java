/*
 * Seeds a first-run library when external storage is mounted. init() unpacks the bundled data.zip
 * asset into the app's root folder on external storage, then writes three preset books and their
 * chapter lists into the app database. Both steps share one try, so an exception from
 * copyBigDataBase() skips initBook(); init() prints the exception instead of throwing it.
 * initBook() opens the writable database into the dataBase field, which execute() uses, and closes
 * it in a finally block.
 */
package cn.weldavo.android.utils;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PrestoreBookPersistUtil {
	/**
	 * Set by initBook() and used by execute(); it holds an open database only while initBook()
	 * runs.
	 */
	private SQLiteDatabase dataBase = null;
	
	public void init(Activity ac) {
		try {
			if (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				copyBigDataBase(ac);
				initBook(ac);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void copyBigDataBase(Activity ac) throws Exception {
		InputStream ins = ac.getAssets().open("data.zip");
		String targetPath = Paths.cardDirectory();
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(ins);

			ZipEntry fileZipEntry = null;
			// Each entry is handled in its own try, so a failing entry is skipped and extraction
			// carries on with the next one.
			while ((fileZipEntry = zis.getNextEntry()) != null) {
				try {
					String zipfileName = fileZipEntry.getName();
					if (fileZipEntry.isDirectory()) {
						File zipFolder = new File(targetPath + File.separator
								+ zipfileName);
						if (!zipFolder.exists()) {
							zipFolder.mkdirs();
						}
						continue;
					}
					File file = new File(targetPath + File.separator
							+ zipfileName);
					// Parent folders are made before the file is created, because an entry's
					// folder may have no directory entry of its own in the zip. Files that already
					// exist are overwritten by the stream below.
					if (!file.exists()) {
						File pathDir = file.getParentFile();
						pathDir.mkdirs();
						file.createNewFile();
					}

					FileOutputStream fos = new FileOutputStream(file);
					int readByte;
					// zis.read() returns only the current entry's bytes and -1 at its end, so this
					// loop copies one file per entry, one byte at a time.
					while ((readByte = zis.read()) != -1) {
						fos.write(readByte);
					}
					fos.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			zis.close();
			ins.close();
		}
	}

	private void initBook(Activity ac) throws Exception{
		try {
			dataBase = MbookAppDAO.get().getWritableDatabase();
			
			// The three books get the fixed ids 1, 2 and 3, which execute() writes as _id.
			Bookcase bookcase = new Bookcase("老板别惹我","黄大胆",1277756,359372266,Bookcase.SOURCE_TYPE_CMREAD);
			String[] chapterArray = new String[]{"第一章","359372268",
					"第二章","359372269","第三章","359372270","第四章","359372271",
					"第五章","359372272","第六章","359372273","第七章","359372274",
					"第八章","359372275","第九章","359372276","第十章","359372277",
					"第十一章","359372278","第十二章","359372279","第十三章","359372280",
					"第十四章","359372281","第十五章","359372282","第十六章","359372283",
					"第十七章","359372284","第十八章","359372285","第十九章","359372286",
					"第二十章","359372287","第二十一章","359372288","第二十二章","359372289",
					"第二十三章","359372290","第二十四章","359372291","第二十六章","359372293",
					"第二十七章","359372294"};
			execute(1,bookcase,chapterArray);
			
			bookcase = new Bookcase("无欢成爱","鑫爱诗",573589,350398892,Bookcase.SOURCE_TYPE_CMREAD);
			chapterArray = new String[]{"第一章","350398894",
					"第二章","350398895","第三章","350398896","第四章","350398897",
					"第五章","350398898","第六章","350398899","第七章","350398900",
					"第八章","350398901","第九章","350398902","第十章","350398903",
					"第十一章","350398904","第十二章","350398905","第十三章","350398906",
					"第十四章","350398907","第十五章","350398908","第十六章","350398909",
					"第十七章","350398910","第十八章","350398911","第十九章","350398912",
					"第二十章","350398913","第二十一章","350398914","第二十二章","350398915",
					"第二十三章","350398916","第二十四章","350398917","第二十五章","350398918",
					"第二十六章","350398919","第二十七章","350398920","第二十八章","350398921",
					"第二十九章","350398922","第三十章","350398923","第三十一章","350398924",
					"第三十二章","350398925","第三十三章","350398926","第三十四章","350398927",
					"第三十五章","350398928","第三十六章","350398929","第三十七章","350398930"};
			execute(2,bookcase,chapterArray);
			
			bookcase = new Bookcase("我的老公是黑帮","且安29",1076445,359369396,Bookcase.SOURCE_TYPE_CMREAD);
			chapterArray = new String[]{"第一章","359369398",
					"第二章","359369399","第三章","359369400","第四章","359369401",
					"第五章","359369402","第六章","359369403","第七章","359369404",
					"第八章","359369405","第九章","359369406","第十章","359369407",
					"第十一章","359369408","第十二章","359369409","第十三章","359369410",
					"第十四章","359369411","第十五章","359369412","第十六章","359369413",
					"第十七章","359369414","第十八章","359369415","第十九章","359369416",
					"第二十章","359369417","第二十一章","359369418","第二十二章","359369419",
					"第二十三章","359369420","第二十四章","359369421","第二十五章","359369422",
					"第二十六章","359369423","第二十七章","359369424","第二十八章","359369425",
					"第二十九章","359369426",};
			execute(3,bookcase,chapterArray);
			
		}catch(Exception e) {
			throw e;
		}finally {
			dataBase.close();
		}
	}
	
	private void execute(int bookId , Bookcase bookcase,String[] chapterArray) {
		// The bookcase row is inserted on its own, before the transaction that covers the chapter
		// rows.
		dataBase.execSQL("INSERT INTO mbook_reader_bookcase" +
    			"(_id, book_no, out_book_no, book_name, author,source_flag)" +
    			" VALUES('"+bookId+"', '" + bookcase.bookNo + "', '" + bookcase.outBookNo + "', '" +
    			bookcase.bookName + "', '" + bookcase.author + "',1)");
		
		dataBase.beginTransaction();
		// One compiled statement is reused for every chapter; each pass rebinds all three
		// parameters (1 book_id, 2 title, 3 chapter_id) before calling execute().
		SQLiteStatement stmt = dataBase.compileStatement("insert into " +
				"mbook_bookchapters(book_id, title, chapter_id)" + " values(?, ?, ?)");
		// chapterArray holds pairs of title and chapter id
		for (int i=0;i<chapterArray.length;) {
			// chapterArray must have an even length, or the second read runs past its end. For
			// example, {"第一章","359372268", ...} binds title 第一章 and chapter_id 359372268 for the
			// first row.
			stmt.bindString(2, chapterArray[i]);
			i++;
			stmt.bindString(3, chapterArray[i]);
			i++;
			stmt.bindLong(1, bookId);
			stmt.execute();
		}
		// Marking the transaction successful makes endTransaction() commit the chapter inserts;
		// without this call they would be rolled back.
		dataBase.setTransactionSuccessful();
		dataBase.endTransaction();
	}
}
