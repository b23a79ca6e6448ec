package com.alveza.o.widget;

import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.ui.Component2;
import com.alveza.util.ArrayBackedList;

/**
 * Text is split into lines by character, not by word, and painted line by line.
 */
public final class WrappedLabel extends MultiTapTextField{
	private int lineSpacing;
	protected boolean wrapDisabled;
	private int minWrapWidth;
	private String[] lines;
	public WrappedLabel(){
		minWrapWidth=15;
		maxLength=1024;
	}
	@Override
	protected void applyText(String var1){
		text=var1;
		this.wrapText(text);
	}
	@Override
	protected void initComponent(){
		super.initComponent();
		this.setPaddingMin(-1,-1);
	}
	// breaks the text into lines that fit the inner width
	private void wrapText(String var1){
		int var2=0x7fffffff;
		// Wrapping is off when disabled or when the inner width is under minWrapWidth; the largest
		// int stands for no limit.
		int var3=this.getWidth()-border.insetTop-border.insetBottom;

		if(!wrapDisabled){
			var2=var3;
		}

		if(var2 < minWrapWidth){
			var2=0x7fffffff;
		}

		ArrayBackedList var4=new ArrayBackedList();
		StringBuffer var5=new StringBuffer(var1);
		int var6=var5.length();
		StringBuffer var7=new StringBuffer();
		for(int var11=0;var11 < var6;++var11){
			char var13=var5.charAt(var11);
			if(var13=='\n'){
				// The newline stays at the end of its line, so line lengths add up to the text
				// length.
				var7.append(var13);
				var4.addLast(var7.toString());
				var7=new StringBuffer();
			}else{
				var7.append(var13);
				String var8=var7.toString();
				int var9=font.stringWidth(var8);
				// A character that overflows starts the next line; one that fits exactly ends the
				// current line.
				if(var9>var2){
					var8=var7.toString();
					var8=var8.substring(0,var7.length()-1);
					var4.addLast(var8);
					var7=new StringBuffer();
					var7.append(var13);
				}else if(var9==var2){
					var8=var7.toString();
					var7=new StringBuffer();
					var4.addLast(var8);
				}
			}
		}

		if(var7.length() != 0){
			var4.addLast(var7.toString());
		}
		// Empty text still gives one empty line, so lines is never empty after wrapping.
		if(var4.size() == 0){
			var4.addLast("");
		}
		lines=(String[])var4.toArray(new String[var4.size()]);
		this.updateMinimumSize();
		this.invalidateLayout();
	}
	@Override
	protected void onTick(){
		int var1=this.getCursorPos();
		if(lines!=null){
			for(int var2=0;var2 < lines.length;++var2){
				String var3=lines[var2];
				int var4=var3.length();
				// The cursor index is walked down line by line and lands on the first line long
				// enough to hold it.
				if(var1>var4){
					var1-=var4;
				}else{
					String var5=var3.substring(0,var1);
					cursorX=(short)(font.stringWidth(var5)+border.insetTop);
					int var6=var2*font.getHeight()+border.insetLeft;
					cursorY=(short)(var6+var2*lineSpacing);
					return;
				}
			}
		}

	}
	private void updateMinimumSize(){
		int var1=lines==null?1:lines.length;
		if(var1 <= 0){
			var1=1;
		}

		int var2=var1-1;
		if(var2<0){
			var2=0;
		}

		// Example: 3 lines, font height 12, spacing 2 and borders of 1 and 1 give 36 + 4 + 2 = 42.
		int var3=var1*font.getHeight();
		int var4=var2*lineSpacing;
		int var5=var3+var4+border.insetLeft+border.insetRight;
		minimumSize.cellY=(short)var5;
		if(lines != null){
			int var6=0;

			for(int var7=0;var7 < lines.length;++var7){
				String var8=lines[var7];
				int var9=font.stringWidth(var8);
				if(var6< var9){
					var6=var9;
				}
			}

			minimumSize.cellX=(short)var6;
		}

	}
	@Override
	public void setSize(int var1,int var2){
		// Rewrapping only on a real size change avoids redoing the work on every layout pass.
		if(width!=var1||height!=var2){
			super.setSize(var1,var2);
			this.wrapText(text);
		}

	}
	@Override
	public void paintChild(Component2 var1,GraphicsContext var2){
		WrappedLabel var3=(WrappedLabel)var1;
		TextFont var4=var2.getFont();
		var2.setFont(var3.font);
		var2.setColor(var3.foregroundColors[var3.getState()]);
		int var5 = var3.border.insetTop;
		int var6=var3.border.insetLeft;
		for(int var7=0;var7 < var3.lines.length;++var7){
			var2.drawString(var3.lines[var7],var5,var6);
			var6+=var3.font.getHeight()+var3.lineSpacing;
		}
		var3.onPostPaint(var2);
		// The previous font is restored so painting of other components is unaffected.
		var2.setFont(var4);
	}
}
