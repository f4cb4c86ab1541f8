/*
 * Finds book files on storage, either one directory level or a whole tree, and sorts them.
 * Searches write into the static result list and stop early when the static shutDown flag is set,
 * so startThread must be called before a new search after shutDownThread. howManySubfile fills the
 * static count arrays that the two getters return, indexed like the list it was given.
 */
package cn.weldavo.android.utils;

import android.os.Environment;
import android.util.Log;

import cn.weldavo.android.db.MbookAppDAO;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LocalFileSearch {

	/**
	 * Parallel to the list passed to howManySubfile; null until that method has run.
	 */
	static int[] howManyDirectorys;
	static int[] howManyBooks;
	
	// 事件线程停止标志
	static boolean shutDown = false;
	
	public static void shutDownThread() {
		shutDown = true;
	}
	
	public static void startThread() {
		shutDown = false;
	}
	
	public static boolean isShutDown() {
		return shutDown;
	}
	
	// 检索指定路径下的所有的书籍
	public static List<File> getData(String path, int type, FileCountListener fileCount) {
		
		// Type 1 lists only direct children, keeping directories and books and skipping names that
		// are empty or start with '.'. Type 2 walks the whole tree and keeps only books. Any other
		// type returns an empty list.
		List<File> list = new LinkedList<File>();
		File file = new File(path);
		
		if(type == 1) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File currentFile : files ) {
					String fileName = currentFile.getName().trim();
					if (!fileName.equals("") && fileName.indexOf(".") !=0) {
						if (currentFile.isDirectory()) {
							list.add(currentFile);
						} else {
							if (FileUtil.isBook(fileName)){
								list.add(currentFile);
							}
						}
					}
				}
			}
			getOrderbyFileList(list, type);
		} else if(type == 2) {
			list = LocalFileSearch.getsearch(file, fileCount);
			// A stopped search leaves its partial list unsorted.
			if (!LocalFileSearch.isShutDown()) {
				getOrderbyFileList(list, type);
			}
		}
		return list;
	}
	
	// 检索指定路径下文件夹数量
	public static int[] getHowManyDirectorys() {
		return howManyDirectorys;
	}
	
	// 检索指定路径下书籍的数量
	public static int[] getHowManyBooks() {
		return howManyBooks;
	}
	
	// 检索指定文件夹下有多少子文件夹和书籍，并返回书籍的总数目和文件夹总数目，当文件夹过多时，直接返回200
	public static void howManySubfile(List<File> fileList) {

		// For each directory in the list, counts the child directories and books it holds,
		// skipping names that start with '.'. A directory with 200 or more children records 200 in
		// both arrays without counting.
		LocalFileSearch.howManyDirectorys = new int[fileList.size()];
		LocalFileSearch.howManyBooks = new int[fileList.size()];
		int i = -1;
		int j = 0;
		int q = 0;

		Iterator<File> ite = fileList.iterator();
		while (ite.hasNext()) {
			i++;
			File folder = ite.next();
			j = 1;
			q = 1;
			LocalFileSearch.howManyDirectorys[i] = 0;
			LocalFileSearch.howManyBooks[i] = 0;

			if (!folder.isDirectory()) {
				LocalFileSearch.howManyDirectorys[i] = -1;
				LocalFileSearch.howManyBooks[i] = -1;
				break;
			}

			File[] subFiles = folder.listFiles();
			if (subFiles != null && subFiles.length > 0) {
				if (subFiles.length >= 200) {
					LocalFileSearch.howManyDirectorys[i] = 200;
					LocalFileSearch.howManyBooks[i] = 200;
					continue;
				}
				for (File child : subFiles) {
					String fileName = child.getName().trim();
					if (!fileName.equals("") && fileName.indexOf(".") != 0) {
						if (child.isDirectory()) {
							// j and q start at 1 and their old value is stored, so each slot ends
							// equal to the number of matches; three subfolders store 1, then 2,
							// then 3.
							LocalFileSearch.howManyDirectorys[i] = j++;
						} else {
							if (FileUtil.isBook(fileName))
								LocalFileSearch.howManyBooks[i] = q++;
						}
					}
				}
			}
		}
	}

	// 添加应用默认的收藏目录
	public static void addDefaultFavoriteFolder() {
		// Adds each top-level folder of external storage that passes isDefaultFavoriteFolder and
		// is not yet recorded as a favorite in the DAO.
		String path = Environment.getExternalStorageDirectory().toString();
		File[] fileList = new File(path).listFiles();
		if (fileList != null && fileList.length > 0) {
			for (File tempf : fileList) {
				if (tempf.isDirectory() && isDefaultFavoriteFolder(tempf.getName()) 
						&& !MbookAppDAO.get().checkingFavoriteFolder(tempf.getPath())) {
						MbookAppDAO.get().addFavoriteFolder(tempf.getPath(), tempf.getName());
						Log.i("###########",tempf.getName()+ "");
				}
			}
		}
	}

	// 对默认的收藏目录进行过滤
	public static boolean isDefaultFavoriteFolder(String name) {
		String defaultFolderName = "UCDownloadsTTDownloadDolphinBrowserCNbaidudownload";
		String[] containsFolderName = {"小说","文本", "书籍", "阅读", "TXT", "xiaoshuo"};

		// This is a case-sensitive substring test against the joined names, so any part of them,
		// such as "UC" or "baidu", also matches. The keyword list below is compared
		// case-insensitively.
		if (defaultFolderName.contains(name)) return true;
		
		for (int i = 0; i < containsFolderName.length; i++) {
			if (name.toLowerCase().contains(containsFolderName[i].toLowerCase())) return true;
		}
		return false;
	}

	// 检索指定目录下所有书籍，返回书籍的列表
	static List<File> result = null; // 存储的文件地址

	public static List<File> getsearch(File file, FileCountListener fileCount) {
		// result is a static list shared by every search and replaced at the start of each one.
		// The listener receives this same live list each time a book is added.
		result = new ArrayList<File>();
		if (file != null)
			_getsearch(file, fileCount);
		return result;
	}

	/**
	 * In a directory with more than 1000 entries, i becomes 0 and then counts books while j counts
	 * files. If more than 100 files pass with no book, the rest of that directory is skipped. For
	 * example, 1500 entries whose first 101 files are not books return at the 102nd file.
	 */
	public static void _getsearch(File file, FileCountListener fileCount) {
		if (file != null) {
			int i = -1, j = 0;
			File[] allFiles = file.listFiles();
			if (allFiles != null && allFiles.length > 0) {
				if (allFiles.length > 1000) {
					i = 0;
				}
				for (File tempf : allFiles) {
					// Checked before every entry so that shutDownThread also stops deep recursion
					// promptly; the abandoned result keeps what was already found.
					if (isShutDown()) return;
					String fileName = tempf.getName().trim();
					if (!fileName.equals("") && fileName.indexOf(".") != 0) {
						if (tempf.isDirectory())
							_getsearch(tempf, fileCount);
						else {
							if (j > 100 && i == 0) return;
							try {
								if (!fileName.equals("")) {
									if (i > -1) j++;
									if (FileUtil.isBook(fileName)) {
										result.add(tempf);
										fileCount.updateCount(result);
										if (i > -1) i++;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	public interface FileCountListener{
		void updateCount(List<File> mBookList);
	}

	// 文件名通过关键字进行搜索
	public static List<File> getSearch(String path, String key) {
		File file = new File(path);
		result = new ArrayList<File>();
		if (file != null)
			_getsearch(file, key);
		return result;
	}

	/**
	 * Uses the same walk and 1000/100 cutoff as the listener variant, but names beginning with '.'
	 * are not skipped. A book is kept only when its name contains key, case-sensitively, and i
	 * counts every book, whether it matches or not.
	 */
	public static void _getsearch(File file, String key) {
		if (file != null) {
			int i = -1, j = 0;
			File[] allFiles = file.listFiles();
			if (allFiles != null && allFiles.length > 0) {
				if (allFiles.length >  1000) {
					i = 0;
				}
				for (File tempf : allFiles) {
					if (isShutDown()) return;
					if (tempf.isDirectory())
						_getsearch(tempf, key);
					else {
						if (j > 100 && i == 0)  return;
						try {
							String bookName = tempf.getName();
							if (!bookName.trim().equals("")) {
								if (i > -1) j++;
								if (FileUtil.isBook(bookName)) {
									if (i > -1) i++;
									if (bookName.indexOf(key) != -1)
										result.add(tempf);
								}
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	// 文件名通过关键字进行搜索
	public static List<File> getSearch(List<File> listData, String key) {
		// Filters an already loaded list by a case-sensitive substring of the name without
		// touching the disk, and this also replaces the shared result.
		result = new ArrayList<File>();
		for (File tempf : listData) {
			if (tempf.getName().indexOf(key) != -1) {
				result.add(tempf);
			}
		}
		return result;
	}

	/**
	 * Sorts in place. Both orders compare lowercased names with a Chinese-locale collator. Type 1
	 * puts directories before files; any other type puts names containing an ideograph in
	 * U+4E00..U+9FA5 before the rest.
	 */
	public static void getOrderbyFileList(List<File> list, int type) {

		if (list != null && list.size() > 0) {
			final RuleBasedCollator collator = (RuleBasedCollator) 
					Collator.getInstance(Locale.CHINA);
			
			if (type == 1) {
				Collections.sort(list, new Comparator<File>() {
					public int compare(File f1, File f2) {
						if (f1.isDirectory() && !f2.isDirectory()) {
							return -1;
						}
						else if (!f1.isDirectory() && f2.isDirectory()) {
							return 1;
						}
						return collator.compare(f1.getName().toLowerCase(),
								f2.getName().toLowerCase());
					}
				});
			} else {
				final Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
				Collections.sort(list, new Comparator<File>() {
					public int compare(File f1, File f2) {
						if (p.matcher(f1.getName()).find() && 
								!p.matcher(f2.getName()).find()) {
							return -1;
						} else if (!p.matcher(f1.getName()).find() && 
								p.matcher(f2.getName()).find()) {
							return 1;
						}
						return collator.compare(f1.getName().toLowerCase(),
								f2.getName().toLowerCase());
					}
				});
			} 
		}
	}
}
