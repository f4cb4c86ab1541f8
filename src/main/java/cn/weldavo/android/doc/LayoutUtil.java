package cn.weldavo.android.doc;

import android.graphics.Paint;

/**
 * 行的排版。
 */
public class LayoutUtil {

	/**
	 * 两端对齐：把行宽余下的空白平均分到各字符之间。pos 依次填入每个字符的 x、y，供 Canvas.drawPosText 使用。
	 */
	public static void layoutTextJustified(CharSequence line, int width, Paint paint, float x, float y, float[] pos) {
		int count = line.length();
		float[] widths = new float[count];
		paint.getTextWidths(line, 0, count, widths);
		float total = 0;
		for (float w : widths) {
			total += w;
		}
		float gap = count > 1 ? Math.max(0, (width - total) / (count - 1)) : 0;
		for (int i = 0; i < count; i++) {
			pos[2 * i] = x;
			pos[2 * i + 1] = y;
			x += widths[i] + gap;
		}
	}
}
