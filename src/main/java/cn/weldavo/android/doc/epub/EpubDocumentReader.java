/*
 * Reads an EPUB from its zip file. The constructor finds the package OPF through
 * META-INF/container.xml, keeps the OPF's directory as a prefix for every resource path, and loads
 * the OPF text. readEpubBookInfo collects title and author, then the manifest's image items, and
 * loads cover bytes. readEpubBookChapter collects the manifest's non-image items and then walks
 * the spine. On entering the spine it hands each NCX navPoint to the callback, then adds spine
 * items the NCX did not list. Within each pass the collectors share one pull parser, so each
 * resumes where the previous stopped and their order matters.
 */
package cn.weldavo.android.doc.epub;

import cn.weldavo.android.doc.epub.entity.EpubBook;
import cn.weldavo.android.doc.epub.entity.MediaType;
import cn.weldavo.android.doc.epub.util.ResourceUtil;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/* @Description :  解析epub格式文档。 
 */
public class EpubDocumentReader {

	private static final char FRAGMENT_SEPARATOR_CHAR = '#';
	private static final String DEFAULT_NCX_PATH = "toc.ncx";
	private EpubBook epubBook;
	private ProcessingCallBack callBack;
	private String documentContent;
	/**
	 * Stays empty when the OPF lies at the zip root.
	 */
	private String rootDirectoryPrefix = "";
	
	public EpubDocumentReader(){}
	/**
	 * @param epubBook
	 * @param callBack call-back
	 * @throws If there is an error construct book reader
	 */
	public EpubDocumentReader(EpubBook epubBook, ProcessingCallBack callBack) throws Exception {
		this.epubBook = epubBook;
		this.callBack = callBack;
		// getPackageOPFFileName must run before any collector because it sets rootDirectoryPrefix
		// as a side effect.
		documentContent = ResourceUtil.processXmlContent(ResourceUtil.getResAsString(epubBook.getBookZipFile(), getPackageOPFFileName()));
	}
	
	private String getPackageOPFFileName() throws Exception {
		String opfXmlPath = null;
		String opfContent = ResourceUtil.processXmlContent(ResourceUtil.getResAsString(epubBook.getBookZipFile(), "META-INF/container.xml"));
		if(opfContent != null){
			int event;
			XmlPullParser xpp = getXMLParser(opfContent);
			for(event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()){
				switch(event){
				case XmlPullParser.START_TAG:
					if(xpp.getName().equals("rootfile")){
						opfXmlPath = xpp.getAttributeValue(null, "full-path");
						
						// With '/' as separator, "OEBPS/content.opf" gives the prefix "OEBPS/".
						// The method returns null when container.xml is absent or has no rootfile.
						int separatorIndex = opfXmlPath.lastIndexOf(File.separatorChar);
						if(separatorIndex > 0)
							rootDirectoryPrefix = opfXmlPath.substring(0, separatorIndex + 1);
						
						return opfXmlPath;
					}
				}
			}
		}
		return opfXmlPath;
	}
	/**
	 * read book information
	 * @throws If there is an error reading book information
	 */
	public void readEpubBookInfo() throws Exception {
		XmlPullParser pkgParser = getXMLParser(documentContent);
		// Both collectors read the same parser. The metadata pass may stop early once title and
		// author are known, and the manifest pass then scans forward to the manifest start tag.
		new MetadataCollector(pkgParser).processTag();
		new ManifestCollector(pkgParser, true).processTag();
		//容错处理cover
		String resPath = "cover";
		// Cover lookup tries the id "cover" first, then the first manifest id containing "cover"
		// in the mapping's key order. If neither exists, resPath stays "cover" and any image entry
		// whose name contains it matches.
		EpubBook.Resource res = epubBook.getResource("cover");
		if(res == null){
			Iterator<String> it = epubBook.getResourceMapping().keySet().iterator();
			while(it.hasNext()){
				String resId = it.next();
				if(resId.contains(resPath)){
					res = epubBook.getResource(resId);
					resPath = res.resPath;
					break;
				}
			}
		}else{
			resPath = res.resPath;
		}
		byte[] b = ResourceUtil.getResAsBytes(epubBook.getBookZipFile(), resPath, new ResourceUtil.LookupComparable() {
			@Override
			public boolean compare(String entryFileName, String resPath) {
				return entryFileName.contains(resPath) && MediaType.isImage(MediaType.determineMediaType(entryFileName));
			}
		});
		epubBook.setCoverImgData(b);
	}
	
	public void readEpubBookChapter() throws Exception {
		XmlPullParser pkgParser = getXMLParser(documentContent);
		// Collects only non-image items, so spine idrefs can be resolved to chapter files.
		new ManifestCollector(pkgParser, false).processTag();
		new SpineCollector(pkgParser).processTag();
	}
	
	private XmlPullParser getXMLParser(String content) throws Exception {
		XmlPullParserFactory pkgParserFactory = XmlPullParserFactory.newInstance();
		pkgParserFactory.setNamespaceAware(true);
		XmlPullParser xmlPullParser = pkgParserFactory.newPullParser();
		xmlPullParser.setInput(new StringReader(content));
		return xmlPullParser;
	}
	
	/**
	 * processTag calls enterTag for every start tag seen until the wanted tag, including that tag
	 * itself. After that it calls extractTag for each nested start tag. It returns at the wanted
	 * tag's end tag or when either hook returns true, and it shares eventType and currentTagName
	 * with subclasses.
	 */
	abstract class TagCollector{
		
		String takeTagName;
		XmlPullParser parser;
		String currentTagName;
		int eventType;
		
		TagCollector(XmlPullParser parser, String takeTagName){
			this.parser = parser;
			this.takeTagName = takeTagName;
		}
		
		void processTag() throws XmlPullParserException, IOException{
			boolean processing = false;
			while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_TAG:
					currentTagName = parser.getName();
					if(processing){
						if(extractTag()) return;
					}else{
						processing = currentTagName.equals(takeTagName);
						if(enterTag()) return;
					}
					break;
				case XmlPullParser.END_TAG:
					currentTagName = parser.getName();
					if(currentTagName.equals(takeTagName)){
						return;
					}
					break;
				}
			}
		}
		
		boolean enterTag(){
			return false;
		}
		
		/**
		 * read processing tag data.
		 * @return true exit processing
		 */
		abstract boolean extractTag() throws XmlPullParserException, IOException;
	}
	
	/**
	 * collect book information.
	 */
	class MetadataCollector extends TagCollector{
		
		MetadataCollector(XmlPullParser parser){
			super(parser, OPFTags.metadata);
		}
		
		@Override
		boolean extractTag() throws XmlPullParserException, IOException {
			if(currentTagName.equals(DCTags.title)){
				epubBook.setName(parser.nextText());
			}else if(currentTagName.equals(DCTags.creator)){
				epubBook.setAuthor(parser.nextText());
			}
			// Stops once both are set. A second title read before any creator overwrites the
			// first.
			return epubBook.getName() != null && epubBook.getAuthor() != null;
		}
	}
	
	/**
	 * collect resource(file) meta-data
	 */
	class ManifestCollector extends TagCollector{
		boolean isOnlyImage = false;
		ManifestCollector(XmlPullParser parser, boolean isOnlyImage){
			super(parser, OPFTags.manifest);
			this.isOnlyImage = isOnlyImage;
		}
		
		@Override
		boolean extractTag(){
			if(currentTagName.equals(OPFTags.item)){
				String mediaTypeName = parser.getAttributeValue(null, OPFAttributes.media_type);
				MediaType mediaType = MediaType.getMediaTypeByName(mediaTypeName);
				// Keeps an item only when its media type is known and whether it is an image
				// equals isOnlyImage.
				if(mediaType != null && (!isOnlyImage || MediaType.isImage(mediaType))
						&& (isOnlyImage || !MediaType.isImage(mediaType))){
					String resId = parser.getAttributeValue(null, OPFAttributes.id);
					String resPath = parser.getAttributeValue(null, OPFAttributes.href);
					// A href of "text/ch1.html" under prefix "OEBPS/" is stored as
					// "OEBPS/text/ch1.html".
					epubBook.addResource(new EpubBook.Resource(resId, rootDirectoryPrefix + resPath, mediaType));
				}
			}
			return false;
		}
	}
	
	class SpineCollector extends TagCollector{
		
		SpineCollector(XmlPullParser parser){
			super(parser, OPFTags.spine);
		}
		
		boolean enterTag(){
			String tocId = StringUtil.trim(parser.getAttributeValue(null, "toc"));
			int tocIdLength = tocId.length();
			try {
				// An empty toc attribute falls back to the id "ncx". An id missing from the
				// resources falls back to toc.ncx in the OPF directory.
				if(tocIdLength == 0){
					tocId = "ncx";
				}
				EpubBook.Resource res = epubBook.getResource(tocId);
				String ncxPath = res == null ? rootDirectoryPrefix + DEFAULT_NCX_PATH : res.resPath;
				String ncxContent = ResourceUtil.processXmlContent(ResourceUtil.getResAsString(epubBook.getBookZipFile(), ncxPath));
				if(ncxContent != null){
					XmlPullParser ncxParser = getXMLParser(ncxContent);
					new NcxMapCollector(ncxParser).processTag();
				}
			} catch (Exception e) {
				// Errors while reading the NCX are only printed, and the spine is still walked.
				e.printStackTrace();
			}
			// A callback whose chapter list is null, as the default returns, ends the pass after
			// the NCX, since extractTag iterates that list.
			return callBack.getChapterList() == null;
		}

		boolean extractTag(){
			// Items with linear="no" are skipped, and a missing linear attribute counts as linear.
			if(currentTagName.equals(OPFTags.itemref)
					&& !OPFValues.no.equals(parser.getAttributeValue(null, OPFAttributes.linear))){
				String resId = parser.getAttributeValue(null, OPFAttributes.idref);
				if(!StringUtil.isBlank(resId)){
					EpubBook.Resource res = epubBook.getResource(resId);
					if(res != null){
						//只补充目录中没有的章节
						for(BookChapter c : callBack.getChapterList()){
							if(c.epubFilePath.equals(res.resPath)){
								return false;
							}
						}
						// The callback returning true stops the spine pass.
						return callBack.handle(new BookChapter(resId, res.resPath));
					}
				}
			}
			return false;
		}
	}
	
	class NcxMapCollector extends TagCollector{
		
		NcxMapCollector(XmlPullParser parser){
			super(parser, NCXTags.navMap);
		}
		
		/**
		 * Starting at a navPoint, reads events until it has both a label and a non-empty src, then
		 * hands one chapter. If the navPoint's end tag comes first, it hands nothing. The outer
		 * loop then resumes, so nested and sibling navPoints are each handled in turn.
		 */
		boolean extractTag(){
			if(currentTagName.equals(NCXTags.navPoint)){
				String label = null, resPath = null;
				try {
					while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT){
						switch(eventType){
						case XmlPullParser.START_TAG:
							currentTagName = parser.getName();
							if(currentTagName.equals(NCXTags.text)){
								label = StringUtil.trim(parser.nextText());
							}else if(currentTagName.equals(NCXTags.content)){
								resPath = StringUtil.trim(parser.getAttributeValue(null, NCXTags.src));
								// Drops the fragment, for example "ch1.html#sec2" becomes
								// "ch1.html".
								resPath = StringUtil.substringBefore(resPath, FRAGMENT_SEPARATOR_CHAR);
							}
							break;
						case XmlPullParser.END_TAG:
							currentTagName = parser.getName();
							if(currentTagName.equals(NCXTags.navPoint)){
								return false;
							}
						}
						if(resPath == null){
							continue;
						}
						if(label == null | resPath.length() == 0){
							continue;
						}
						// Prefixed the same way as manifest paths, so the spine pass can match
						// them.
						return callBack.handle(new BookChapter(label, rootDirectoryPrefix + resPath));
					}
				} catch (Exception e) {
					// A parse error inside a navPoint is printed, that navPoint is dropped, and
					// the collector goes on.
					System.out.println("NcxMapCollector.extractTag() error : " + e.getMessage());
				}
			}
			return false;
		}
	}
	
	private interface DCTags{
		String creator = "creator";
		String title = "title";
	}
	private interface OPFTags {
		String metadata = "metadata";
		String manifest = "manifest";
		String item = "item";
		String spine = "spine";
		String itemref = "itemref";
	}
	
	private interface OPFAttributes {
		String href = "href";
		String id = "id";
		String media_type = "media-type";
		String idref = "idref";
		String linear = "linear";
	}
	
	private interface OPFValues {
		String no = "no";
	}
	
	private interface NCXTags {
		String navMap = "navMap";
		String navPoint = "navPoint";
		String text = "text";
		String content = "content";
		String src = "src";
	}
	
	/**
	 * handle returns true to stop the current pass. getChapterList supplies the chapters already
	 * gathered for the spine pass.
	 */
	public static abstract class ProcessingCallBack{
		/**
		 * @param chapter
		 * @return false - continue, other stop and return.
		 */
		public abstract boolean handle(BookChapter chapter);
		public List<BookChapter> getChapterList(){
			return null;
		}
	}
}
