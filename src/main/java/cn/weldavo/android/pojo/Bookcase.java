/*
 * Serializable bookshelf entry holding a book's identity, source, cover and reading position. The
 * file-path constructor also parses EPUB files to take their name and author, and it writes any
 * embedded cover into the covers directory. getCoverPath then resolves that saved cover first and
 * falls back to a cover named by book number. Two static helpers sort lists by name or by author
 * with a Chinese-locale collator.
 */
package cn.weldavo.android.pojo;

import cn.weldavo.android.doc.epub.EpubDocumentReader;
import cn.weldavo.android.doc.epub.entity.EpubBook;
import cn.weldavo.android.doc.epub.entity.MediaType;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Bookcase implements Serializable {

	private static final long serialVersionUID = -3586930941130857895L;
	public static final String TRANSFER_PARAM_NAME = "readingBookcaseInfo";
	public static final String EPUB_FORMAT_SUFFIX = ".epub";
	public static final String MBK_FORMAT_SUFFIX = ".mbk";
	public static final String TXT_FORMAT_SUFFIX = ".txt";
	public static final int SOURCE_TYPE_LOCAL = 0;
    public static final int SOURCE_TYPE_CMREAD = 1;
	public static final int SOURCE_TYPE_ESURFING = 2;
	public static final int SOURCE_TYPE_UNICOM = 3;
	public static final int READ_STATE_NOT = 0;
    public static final int READ_STATE_NOW = 1;
    public static final int READ_STATE_GOT = 2;
    public static final String DEFAULT_AUTHOR = "佚名";

	public int id;
	public int bookNo;
	public int outBookNo;
	public String bookName;
	public String author;
	public String filePath;
	/**
	 * Starts empty, so getCoverPath uses the bookNo cover until an EPUB cover has been saved.
	 */
	public String coverImageName = "";
	public int sort;
	public String createTime;
    public String lastReadTime;
	public int sourceFlag;
    public int readState; // 是否曾经阅读过此图书,0从未阅读过,1正在阅读,2曾经阅读过
	public int readingChapterIndex;
	public long readingBeginPosition;
	public int readingProgress;
	public boolean checkboxState;

	public Bookcase() {
	}

	public Bookcase(int id) {
		this.id = id;
	}

	public Bookcase(String filePath, int bookNo, String bookName, String author, int sourceFlag) {
		super();
		this.bookNo = bookNo;
		this.author = author;
		this.bookName = bookName;
		this.filePath = filePath;
		this.sourceFlag = sourceFlag;
		// Only paths ending in .epub, in any letter case, are opened; other files keep the passed
		// name and author.
		if(StringUtil.endsWithIgnoreCase(filePath, Bookcase.EPUB_FORMAT_SUFFIX)) {
			try {
				EpubBook bookInfo = new EpubBook(filePath);
				new EpubDocumentReader(bookInfo, null).readEpubBookInfo();
				// The EPUB metadata replaces the passed name and author. If parsing throws before
				// this point, the passed values remain.
				this.bookName = bookInfo.getName();
				this.author = bookInfo.getAuthor();
				if(bookInfo.getCoverImgData() != null && bookInfo.getCoverImgData().length > 0) {
					// The cover file is named from the current time in milliseconds plus the PNG
					// extension. It is opened with append false, so an existing file of that name
					// is overwritten.
					this.coverImageName = System.currentTimeMillis() + MediaType.PNG.getExtension();
					FileOutputStream out = new FileOutputStream(Paths.getCoversDirectoryPath() + coverImageName, false);
					out.write(bookInfo.getCoverImgData());
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();  //运行垃圾回收器
		}
	}

	public Bookcase(String bookName, String author, int bookNo, int outBookNo, int sourceFlag) {
		super();
		this.bookName = bookName;
		this.author = author;
		this.bookNo = bookNo;
		this.outBookNo = outBookNo;
        this.sourceFlag = sourceFlag;
	}

	public boolean isOnlineBook() {
		// A positive outBookNo marks an online book; zero or a negative value does not.
		return outBookNo > 0;
	}
	
	/**
	 *获取本书的封面路径，优先取封面目录下已保存的封面图片，其次取按书号命名的封面图片，否则返回null
	 */
	public String getCoverPath() {
		if(StringUtil.isNotEmpty(coverImageName)) {
			return Paths.getCoversDirectoryPath() + coverImageName;
        }
        if(bookNo > 0) {
            // For example, bookNo 42 with no saved cover name yields the covers directory followed
            // by "cover_42.gif".
            return Paths.getCoversDirectoryPath() + "cover_" + bookNo + ".gif";
        }
        return null;
	}
	
	public static void seqencingBookcaseListByName(List<Bookcase> list){  
		final RuleBasedCollator collator = (RuleBasedCollator)Collator.getInstance(Locale.CHINA);// 此方法只适合中文排序，还不支持多国语言排序  
		Collections.sort(list, new Comparator<Bookcase>() {
            @Override
            public int compare(Bookcase lhs, Bookcase rhs) {
                // Both names are lowercased before collation, so a null bookName in any element
                // throws NullPointerException during the sort.
                return collator.compare(lhs.bookName.toLowerCase(), rhs.bookName.toLowerCase());
            }
        });
	}
	
	public static void seqencingBookcaseListByAuthor(List<Bookcase> list){  
		final RuleBasedCollator collator = (RuleBasedCollator)Collator.getInstance(Locale.CHINA);// 此方法只适合中文排序，还不支持多国语言排序  
		Collections.sort(list, new Comparator<Bookcase>() {
            @Override
            public int compare(Bookcase lhs, Bookcase rhs) {
                // Orders by author the same way; every element needs a non-null author.
                return collator.compare(lhs.author.toLowerCase(), rhs.author.toLowerCase());
            }
        });
	}
}
