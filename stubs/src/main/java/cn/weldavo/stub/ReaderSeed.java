// Seed data of the app-server stand-in (ReaderServer): books with chapters, categories, users,
// comments, monthly packs, offers/notices, hot keywords, recommended apps and the update record.
// Everything here is made up for the stand-in; chapter texts are built from a few lines per book.
package cn.weldavo.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReaderSeed {

	/** Category ids 1..19, in the order the store's category screen lists them. */
	static final String[] CATEGORIES = { "言情小说", "穿越幻想", "浪漫青春", "玄幻奇幻", "现代都市", "武侠仙侠",
			"游戏竞技", "科幻小说", "历史军事", "灵异悬疑", "影视剧本", "时尚生活", "官场职场", "经管励志", "短篇小品",
			"名著美文", "教育教辅", "社科科普", "纪实传记" };

	static final class Chapter {
		final long id;
		final String title;
		final String text;

		Chapter(long id, String title, String text) {
			this.id = id;
			this.title = title;
			this.text = text;
		}
	}

	static final class Book {
		int no;
		String name, author, intro, status, cmNo, charge, updateTime;
		int category, chargeType, priceMticket, color;
		/** clicks of the last week, the last month and all time: the ranking lists sort by them */
		int[] clicks;
		int downloads;
		final List<Chapter> chapters = new ArrayList<Chapter>();

		int length() {
			int n = 0;
			for (Chapter c : chapters) {
				n += c.text.length();
			}
			return n;
		}

		/** the carrier site gives the first chapters free, the rest are paid */
		int freeChapters() {
			return chargeType == 0 ? chapters.size() : Math.max(2, Math.min(10, chapters.size() / 3));
		}
	}

	static final class User {
		int no, gender, color;
		String email, nickname, password;
	}

	static final class Comment {
		int id, bookNo, creatorNo, refId, audioDuration, goodCount;
		long chapterId;
		boolean audio, replyRead;
		String content, audioUrl, createTime;
		final java.util.Set<Integer> thumbUps = new java.util.HashSet<Integer>();
		final java.util.Set<Integer> reports = new java.util.HashSet<Integer>();
	}

	static final class Monthly {
		String id, title, intro;
		int color;
		int[] books;
	}

	static final class Notice {
		int id, type, color;
		String title, details, time;
		int[] books;
	}

	static final class App {
		int id, color;
		String name, comment;
	}

	static final float UPDATE_VERSION = 2.0f;
	static final String UPDATE_MSG = "1.修复若干问题\n2.评论支持语音回复\n3.书架封面加载更快";

	static final String[][] HOT_KEYWORDS = { { "总裁", "30" }, { "穿越", "25" }, { "星河", "18" }, { "江湖", "15" },
			{ "悬疑", "12" }, { "长安", "10" }, { "青春", "9" }, { "职场", "7" } };

	static List<Book> books() {
		List<Book> books = new ArrayList<Book>();
		// the three books the app seeds on first run, with their carrier book and chapter ids
		books.add(carrierBook(1277756, "老板别惹我", "黄大胆", 1, "连载", "359372266", 359372268L, 27,
				"初入职场的林小满，偏偏撞上了脾气古怪的年轻老板顾言。一份合同，一场误会，两个人的故事从针锋相对开始。",
				new String[] { "林小满抱着一摞文件冲进电梯，差点撞上那个面无表情的男人。", "顾言把合同推到她面前，只说了一句：明早九点，我要看到结果。",
						"打印机又一次卡纸，她对着机器小声念叨，却听见身后传来一声轻笑。", "加班到深夜的办公室里，只剩下她桌上的一盏台灯。",
						"他嘴上从不饶人，可每次她被刁难，站出来的总是他。", "窗外的雨下个不停，她忽然觉得这座城市没有那么冷了。",
						"会议室里的争吵停了下来，所有人都看向她，等她开口。", "她把辞职信放进抽屉，想了想，又拿了出来。" }));
		books.add(carrierBook(573589, "无欢成爱", "鑫爱诗", 3, "完本", "350398892", 350398894L, 37,
				"一段以约定开始的婚姻，一个不肯认输的女孩。当无欢的日子走到尽头，她才发现心早已有了归处。",
				new String[] { "签字的那一刻，许念没有抬头，她怕自己一抬头就会后悔。", "老宅的院子里种着一棵海棠，花开的时候像一场雪。",
						"他站在门口，背着光，她看不清他的表情。", "她学会了一个人吃饭，一个人看完整场电影。",
						"那年冬天特别长，长到她以为春天不会再来。", "电话那头沉默了很久，最后只说了一句：回来吧。",
						"她把旧照片一张张收好，像收起一段不肯醒来的梦。", "原来有些人，要走了很远的路才会遇见。" }));
		books.add(carrierBook(1076445, "我的老公是黑帮", "且安29", 5, "连载", "359369396", 359369398L, 29,
				"普通女孩苏晴阴差阳错嫁进了江家，传闻中的江少是城南说一不二的人物，可婚后的他却和传闻不太一样。",
				new String[] { "婚礼那天下着小雨，苏晴穿着租来的婚纱，手心全是汗。", "江家的大门很高，门口站着两排穿黑衣服的人。",
						"他把热牛奶放在她床头，什么也没说就走了。", "城南的老街上，每个摊主见了他都会点头打招呼。",
						"她第一次发现，这个男人笑起来的时候有两个酒窝。", "夜里的电话一响，他便披上外套出了门。",
						"她在厨房里煮了一锅面，等到面都凉了，门才被推开。", "原来传闻里的那些事，和她看到的完全不一样。" }));
		// books of the stand-in's own
		books.add(ownBook(1001, "星河旅人", "林远舟", 8, "完本", "360001000", 0,
				"一艘驶向远方星系的飞船，一群在漫长航程中长大的孩子。这是关于离开与归来的故事。",
				new String[] { "出发", "第七号舱", "星图", "失联", "回声", "归航" },
				new String[] { "舷窗外的星光缓缓移动，像一条安静的河。", "船上的孩子们从没见过真正的天空，只在课本里读到过雨。",
						"导航员把星图摊在桌上，用铅笔圈出了下一个补给站。", "警报响起的时候，整艘船都暗了下来。",
						"她在通讯频道里一遍遍呼叫，只听见自己的回声。", "老船长说，远方不是终点，回家才是。" }));
		books.add(ownBook(1002, "江湖夜雨", "沈青崖", 6, "连载", "360002000", 1,
				"少年背剑下山，只为寻一个十年前的答案。江湖很大，夜雨很长，他走过的每一步都算数。",
				new String[] { "下山", "渡口", "客栈", "夜雨", "旧剑", "故人", "对决", "归途" },
				new String[] { "少年把师父留下的剑背在身后，回头看了一眼山门。", "渡口的船家收了他三文钱，一路上只哼着小曲。",
						"客栈里人声嘈杂，角落里的老人始终没有抬头。", "雨打在屋檐上，一声一声，像是有人在敲门。",
						"剑出鞘的那一瞬，满堂的灯火都晃了晃。", "他终于明白，师父要他找的从来不是仇人。" }));
		books.add(ownBook(1003, "古镇疑云", "陆知秋", 10, "完本", "360003000", 1,
				"一座临水的古镇，一桩尘封二十年的旧案。回乡的记者在老宅里发现了一封没有寄出的信，故事由此展开。",
				new String[] { "回乡", "老宅", "旧信", "钟声", "失踪", "真相" },
				new String[] { "船靠岸的时候，镇口的钟楼正好敲了七下。", "老宅的门锁早已生锈，推开时扬起一阵灰。",
						"抽屉深处压着一封信，信封上的邮票已经褪色。", "镇上的人说起那年的事，总是欲言又止。",
						"夜里她听见楼上有脚步声，可楼上明明没有人。", "所有的线索最后都指向那座早已停摆的钟。" }));
		books.add(ownBook(1004, "长安月下", "苏慕白", 9, "连载", "360004000", 1,
				"盛世长安，一个小小的史官卷入宫廷风波。他用一支笔记下了那些不该被忘记的人和事。",
				new String[] { "入仕", "曲江", "夜宴", "风起", "边关", "秉笔", "月下" },
				new String[] { "长安的春天来得早，曲江边的柳树已经绿了。", "他在史馆里抄了三年书，第一次被召入宫中。",
						"夜宴上觥筹交错，他却注意到了角落里那个沉默的将军。", "一纸诏书传来，边关的烽火又燃起来了。",
						"他握着笔的手微微发抖，却一个字也没有改。", "月亮照在城墙上，照着来来往往的人，千年不变。" }));
		books.add(ownBook(1005, "职场第一年", "何一鸣", 13, "完本", "360005000", 0,
				"从校园到写字楼，一个普通年轻人的第一年。没有逆袭，只有一点一点的成长，是写给每个新人的故事。",
				new String[] { "报到", "第一份报告", "加班", "转正", "年终" },
				new String[] { "报到那天他提前一个小时到了公司，在楼下来回走了好几圈。", "第一份报告被退回来三次，每次都多了一页批注。",
						"凌晨的写字楼很安静，只有空调还在嗡嗡作响。", "转正的邮件来的时候，他正在茶水间洗杯子。",
						"年终聚会上，组长举起杯子说：明年继续。" }));
		books.add(ownBook(1006, "云端的小屋", "唐小棠", 3, "连载", "360006000", 1,
				"山顶上有一间小屋，住着一个爱画画的女孩。某天，一个迷路的登山者敲响了她的门，一个温暖的故事开始了。",
				new String[] { "山顶", "来客", "画室", "初雪", "下山", "重逢" },
				new String[] { "清晨的云从山谷里升起来，把小屋围在中间。", "敲门声响起的时候，她正在调一种说不出名字的蓝色。",
						"画室的墙上挂满了画，每一幅都是同一座山。", "初雪落下的那天，他们在门口堆了一个歪歪扭扭的雪人。",
						"下山的路很长，他走一段就回头看一眼。", "第二年春天，小屋的门又被敲响了。" }));
		books.add(ownBook(1007, "山城往事", "周晚晴", 16, "完本", "360007000", 0,
				"山城的台阶、雾气和老茶馆，串起三代人的故事。一本关于家、关于时间的散文小说。",
				new String[] { "台阶", "雾", "茶馆", "渡江", "老屋" },
				new String[] { "山城的台阶一级一级，像是永远也走不完。", "早晨的雾很浓，对面的楼只剩下一个模糊的影子。",
						"茶馆里的老人们每天都坐在同一个位置，说同样的话。", "外婆说，她年轻的时候是坐船过江去上学的。",
						"老屋拆掉的那天，全家人都去看了最后一眼。" }));
		int[][] clicks = { { 820, 3100, 25600 }, { 310, 1500, 31200 }, { 650, 2800, 19800 }, { 540, 1200, 6400 },
				{ 720, 2500, 8800 }, { 260, 900, 7200 }, { 430, 1900, 5100 }, { 150, 600, 3900 }, { 380, 1100, 2600 },
				{ 90, 400, 4700 } };
		String[] times = { "2024-05-18 21:30:00", "2023-11-02 10:15:00", "2024-05-17 19:05:00", "2024-03-12 08:00:00",
				"2024-05-16 22:40:00", "2024-02-20 14:20:00", "2024-05-15 20:00:00", "2024-01-08 09:30:00",
				"2024-05-18 07:45:00", "2023-12-24 16:00:00" };
		int[] colors = { 0xC0504D, 0x9B59B6, 0x2C3E50, 0x1F6FB2, 0x5D6D7E, 0x7F8C8D, 0xB9770E, 0x27AE60, 0x85C1E9,
				0xA04000 };
		for (int i = 0; i < books.size(); i++) {
			Book b = books.get(i);
			b.clicks = clicks[i];
			b.updateTime = times[i];
			b.color = colors[i];
			b.downloads = clicks[i][2] / 20;
		}
		return books;
	}

	private static Book carrierBook(int no, String name, String author, int category, String status, String cmNo,
			long firstChapterId, int chapterCount, String intro, String[] lines) {
		Book b = book(no, name, author, category, status, cmNo, 1, intro);
		for (int k = 1; k <= chapterCount; k++) {
			b.chapters.add(new Chapter(firstChapterId + k - 1, "第" + numeral(k) + "章", text(lines, k)));
		}
		return b;
	}

	private static Book ownBook(int no, String name, String author, int category, String status, String cmNo,
			int chargeType, String intro, String[] titles, String[] lines) {
		Book b = book(no, name, author, category, status, cmNo, chargeType, intro);
		long first = Long.parseLong(cmNo) + 2;
		for (int k = 1; k <= titles.length; k++) {
			b.chapters.add(new Chapter(first + k - 1, "第" + numeral(k) + "章 " + titles[k - 1], text(lines, k)));
		}
		return b;
	}

	private static Book book(int no, String name, String author, int category, String status, String cmNo,
			int chargeType, String intro) {
		Book b = new Book();
		b.no = no;
		b.name = name;
		b.author = author;
		b.category = category;
		b.status = status;
		b.cmNo = cmNo;
		b.intro = intro;
		b.chargeType = chargeType;
		b.charge = chargeType == 0 ? "0" : "0.12";
		b.priceMticket = chargeType == 0 ? 0 : (no % 2 == 0 ? 100 : 300);
		return b;
	}

	/** Five paragraphs, each two lines of the book's own, in an order that depends on the chapter. */
	private static String text(String[] lines, int k) {
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < 5; p++) {
			int first = (k * 3 + p) % lines.length;
			sb.append("\u3000\u3000").append(lines[first])
					.append(lines[(first + 1 + k % (lines.length - 1)) % lines.length]).append('\n');
		}
		return sb.toString();
	}

	static String numeral(int n) {
		String d = "零一二三四五六七八九";
		if (n < 10) {
			return String.valueOf(d.charAt(n));
		}
		String tens = n / 10 == 1 ? "十" : d.charAt(n / 10) + "十";
		return n % 10 == 0 ? tens : tens + d.charAt(n % 10);
	}

	static List<User> users() {
		List<User> users = new ArrayList<User>();
		users.add(user(1, "lin@reader.example", "书友小林", "lin123", 0, 0x3A7BD5));
		users.add(user(2, "yedu@reader.example", "夜读人", "yedu123", 1, 0x8E44AD));
		users.add(user(3, "qingning@reader.example", "青柠", "qn123456", 0, 0x16A085));
		return users;
	}

	private static User user(int no, String email, String nickname, String password, int gender, int color) {
		User u = new User();
		u.no = no;
		u.email = email;
		u.nickname = nickname;
		u.password = password;
		u.gender = gender;
		u.color = color;
		return u;
	}

	/** bookNo, chapterId, creatorNo, goodCount, hours ago, referenced comment (index + 1, 0 none), text */
	static final Object[][] COMMENTS = {
			{ 1277756, 0L, 1, 12, 30, 0, "老板的嘴真毒，可每次都在关键时候护着她，太好看了！" },
			{ 1277756, 359372268L, 2, 5, 20, 0, "第一章就笑出声，打印机那段写得太真实了。" },
			{ 1277756, 0L, 3, 2, 5, 1, "同意，追更中，希望作者多更几章。" },
			{ 1001, 0L, 2, 8, 48, 0, "设定很有意思，飞船上的日常写得很细。" },
			{ 573589, 0L, 1, 20, 72, 0, "结局让我哭了很久。" },
			{ 1002, 0L, 3, 3, 10, 0, "文笔干净，打斗不拖沓。" } };

	/** seed members' reading: userNo, minutes, words, pages per day over the last week */
	static final int[][] ACHIEVEMENTS = { { 1, 95, 21000, 80 }, { 2, 40, 9000, 35 }, { 3, 150, 36000, 130 } };

	static List<Monthly> monthlies() {
		List<Monthly> list = new ArrayList<Monthly>();
		list.add(monthly("m01", "言情精选包月", "<p>每月精选言情佳作，包月期间畅读包内全部图书。</p><p>资费：5元/月</p>", 0xE74C3C,
				new int[] { 1277756, 573589, 1076445, 1006 }));
		list.add(monthly("m02", "幻想武侠包月", "<p>星辰大海与快意江湖，一个包月全部带走。</p><p>资费：3元/月</p>", 0x2980B9,
				new int[] { 1001, 1002, 1003 }));
		list.add(monthly("m03", "人文历史包月", "<p>读史使人明智，读城使人温暖。</p><p>资费：3元/月</p>", 0xD35400,
				new int[] { 1004, 1007, 1005 }));
		return list;
	}

	private static Monthly monthly(String id, String title, String intro, int color, int[] books) {
		Monthly m = new Monthly();
		m.id = id;
		m.title = title;
		m.intro = intro;
		m.color = color;
		m.books = books;
		return m;
	}

	static List<Notice> notices() {
		List<Notice> list = new ArrayList<Notice>();
		list.add(notice(1, 2, "限时特价：都市言情五折", "活动期间下载以下图书只需半价，先到先得。", "2024-05-10 09:00:00", 0xF39C12,
				new int[] { 1277756, 1076445 }));
		list.add(notice(2, 2, "新书上架：星河旅人", "科幻新作《星河旅人》完本上架，前两章免费试读。", "2024-05-15 12:00:00", 0x1ABC9C,
				new int[] { 1001 }));
		list.add(notice(3, 1, "阅读器新版本发布", "新版支持语音评论回复，书架封面加载更快，欢迎在菜单中检查更新。", "2024-05-18 08:00:00",
				0x34495E, new int[0]));
		return list;
	}

	private static Notice notice(int id, int type, String title, String details, String time, int color,
			int[] books) {
		Notice n = new Notice();
		n.id = id;
		n.type = type;
		n.title = title;
		n.details = details;
		n.time = time;
		n.color = color;
		n.books = books;
		return n;
	}

	static List<App> apps() {
		List<App> list = new ArrayList<App>();
		list.add(app(1, "天气小帮手", "简洁的天气预报，出门前看一眼。", 0x5DADE2));
		list.add(app(2, "记账本", "随手记录每一笔开销。", 0x58D68D));
		list.add(app(3, "单词卡片", "每天十个单词，积少成多。", 0xF5B041));
		return list;
	}

	private static App app(int id, String name, String comment, int color) {
		App a = new App();
		a.id = id;
		a.name = name;
		a.comment = comment;
		a.color = color;
		return a;
	}

	static Map<String, Integer> hotKeywords() {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		for (String[] k : HOT_KEYWORDS) {
			map.put(k[0], Integer.valueOf(k[1]));
		}
		return map;
	}

	private ReaderSeed() {
	}
}
