/*
 * Catalog of downloadable fonts, each with a display name, a size label, a remote file base name
 * and a preview drawable. getFontInfoList builds a fixed six-entry array once under the class lock
 * and returns that same shared array on every call. getDownloadUrl joins SERVER_PATH, the remote
 * name and the .ttf suffix.
 */
package cn.weldavo.android.pojo;

import cn.weldavo.android.reader.R;

public class FontInfo {
	
	private FontInfo(String fontName, String fileSize, String remoteFileName, int previewImgResId) {
		this.fontName = fontName;
		this.fileSize = fileSize;
		this.remoteFileName = remoteFileName;
		this.previewImgResId = previewImgResId;
	}
	
	public static final String SERVER_PATH = "http://203.0.113.10:8080/mbook_android_reader/ttfs/";
    public static final String fileSuffix = ".ttf";
	public String fontName;
	public String fileSize;
	public String remoteFileName;
	public int previewImgResId;
	private static FontInfo[] fontInfoList;

    /**
     * Both constructors are private, so entries exist only in the built-in list.
     */
    private FontInfo() {}

    public String getDownloadUrl() {
		// For example, remoteFileName "mao_zhe_dong" gives SERVER_PATH followed by
		// "mao_zhe_dong.ttf".
		return SERVER_PATH + remoteFileName + fileSuffix;
	}
	
	public static final synchronized FontInfo[] getFontInfoList() {
		if(fontInfoList == null) {
			fontInfoList = new FontInfo[] {
					new FontInfo("\u5361\u901a\u7b80\u4f53", "2.7MB", 
							"fang_zheng_ka_tong", R.drawable.font_fang_zheng_ka_tong), 
					new FontInfo("\u5e7c\u5706\u5b57\u4f53", "6.4MB", 
							"fang_zheng_you_yuan", R.drawable.font_fang_zheng_you_yuan), 
					new FontInfo("\u7b80\u786c\u7b14\u6977\u4e66", "5.0MB", 
							"mini_yin_bi_kai", R.drawable.font_mini_yin_bi_kai), 
					new FontInfo("\u6bdb\u6cfd\u4e1c\u4f53", "2.0MB", 
							"mao_zhe_dong", R.drawable.font_mao_zhe_dong), 
					new FontInfo("\u75be\u98ce\u8349\u4e66", "2.0MB", 
							"ye_gen_you_cao_shu", R.drawable.font_ye_gen_you_cao_shu), 
					new FontInfo("\u4e2d\u5029\u7e41\u4f53", "3.0MB", 
							"fang_zheng_zq_fan", R.drawable.font_fang_zheng_zq_fan)
				};
		}
		return fontInfoList;
	}
}
