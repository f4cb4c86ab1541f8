package cn.weldavo.android.pojo;

/**
 * The settings MbookReaderApplication loads from its preferences file; the keys and defaults are
 * in its get*Setting methods.
 */
public class Settings {

	/**
	 * 系统设置
	 */
	public static class SysSetting {
		public boolean versionUpdateChecking;
		public boolean enchiridion;
		public boolean check_in;
		public boolean welcomeAnimation;
		public String appsEncryptPasswd;
		public boolean init_data;
		public boolean msg_push;
	}

	/**
	 * 会员设置
	 */
	public static class MemberSetting {
		public boolean isAutoSignIn;
		public String saveMemberName;
		public String saveMemberPasswd;
	}

	/**
	 * 阅读设置
	 */
	public static class ReadingSetting {
		public boolean turnReadingPageEffect;
		public String customizeFontName;
		public int textSize;
		public int colorSchemeIndex;
		public float brightness;
		public int autoScrollSpeed;
		public int autoScrollSpeedPixels;
		public boolean isNightMode;
		public boolean showReadingGuide;
		/** not persisted: true on the first run of the reader */
		public boolean currentNeedShowReadingGuide;
		/** 0 landscape, 1 portrait */
		public int screenOrientaion;
		public boolean lockScreenBright;
		public int chapterPreloadQuantify;
		public int lineSpacing;
		public int paragraphSpacing;
	}

	/**
	 * 书架设置
	 */
	public static class BookshelfSetting {
		public boolean bookCoverLoading;
		/** a bookcase column to sort by (descending), or "author" / "book_name" */
		public String sequenceMode;
		/** 1 gallery, 2 list, 3 by type */
		public int styleMode;
	}

	/**
	 * 在线设置; the update times are in milliseconds.
	 */
	public static class OnlineSetting {
		public long updateNoticeListTime;
		public long updateMonthlyListTime;
		public long updateSortTime;
		public long updateRecommendTime;
		public long updateHotkeyTime;
		public long updateAchievementTime;
		public String last_notice_time;
		public String HotKeyword;
		/** the source_flag sent with online list requests; never loaded or stored */
		public int sourceFlag;
	}
}
