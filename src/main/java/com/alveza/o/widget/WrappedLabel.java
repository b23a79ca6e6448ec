/*
 * Text field that keeps its text as lines broken character by character to fit its width, and
 * rewraps whenever the text or the size changes. The lines set its minimum size, the cursor
 * position and what gets painted.
 */
package com.alveza.o.widget;

import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.ui.Component2;
import com.alveza.util.ArrayBackedList;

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
	protected void applyText(String value){
		text=value;
		this.wrapText(text);
	}
	@Override
	protected void initComponent(){
		super.initComponent();
		this.setPaddingMin(-1,-1);
	}
	// breaks the text into lines that fit the inner width
	private void wrapText(String source){
		// Wrapping is off when wrapDisabled is set or the inner width is under minWrapWidth; at 10
		// pixels, for example, lines end only at newlines.
		int maxWidth=Integer.MAX_VALUE;
		int innerWidth=this.getWidth()-border.insetTop-border.insetBottom;

		if(!wrapDisabled){
			maxWidth=innerWidth;
		}

		if(maxWidth < minWrapWidth){
			maxWidth=Integer.MAX_VALUE;
		}

		ArrayBackedList lineList=new ArrayBackedList();
		StringBuffer buffer=new StringBuffer(source);
		int length=buffer.length();
		StringBuffer line=new StringBuffer();
		for(int i=0;i < length;++i){
			char ch=buffer.charAt(i);
			// A newline stays at the end of the line it closes.
			if(ch=='\n'){
				line.append(ch);
				lineList.addLast(line.toString());
				line=new StringBuffer();
			}else{
				line.append(ch);
				String lineText=line.toString();
				int lineWidth=font.stringWidth(lineText);
				// Breaks fall between characters, not words. With 6-pixel characters and width 20,
				// adding d to abc gives 24, so abc is stored and d starts the next line. An exact
				// fit closes the line with the character included.
				if(lineWidth>maxWidth){
					lineText=line.toString();
					lineText=lineText.substring(0,line.length()-1);
					lineList.addLast(lineText);
					line=new StringBuffer();
					line.append(ch);
				}else if(lineWidth==maxWidth){
					lineText=line.toString();
					line=new StringBuffer();
					lineList.addLast(lineText);
				}
			}
		}

		if(line.length() != 0){
			lineList.addLast(line.toString());
		}
		// Empty text still yields one empty line, and painting and sizing rely on that.
		if(lineList.size() == 0){
			lineList.addLast("");
		}
		lines=(String[])lineList.toArray(new String[lineList.size()]);
		this.updateMinimumSize();
		this.invalidateLayout();
	}
	@Override
	protected void placeCursor(){
		int cursor=this.getCursorPos();
		if(lines!=null){
			for(int line=0;line < lines.length;++line){
				String lineText=lines[line];
				int lineLength=lineText.length();
				if(cursor>lineLength){
					cursor-=lineLength;
				}else{
					String before=lineText.substring(0,cursor);
					cursorX=(short)(font.stringWidth(before)+border.insetTop);
					int lineTop=line*font.getHeight()+border.insetLeft;
					cursorY=(short)(lineTop+line*lineSpacing);
					return;
				}
			}
		}

	}
	private void updateMinimumSize(){
		int lineCount=lines==null?1:lines.length;
		if(lineCount <= 0){
			lineCount=1;
		}

		// Spacing counts only between lines: 3 lines of 12 pixels with spacing 2 and no insets
		// give 40.
		int gapCount=lineCount-1;
		if(gapCount<0){
			gapCount=0;
		}

		int textHeight=lineCount*font.getHeight();
		int spacingHeight=gapCount*lineSpacing;
		int totalHeight=textHeight+spacingHeight+border.insetLeft+border.insetRight;
		minimumSize.cellY=(short)totalHeight;
		if(lines != null){
			int maxWidth=0;

			for(int i=0;i < lines.length;++i){
				String line=lines[i];
				int lineWidth=font.stringWidth(line);
				if(maxWidth< lineWidth){
					maxWidth=lineWidth;
				}
			}

			minimumSize.cellX=(short)maxWidth;
		}

	}
	@Override
	public void setSize(int newWidth,int newHeight){
		// Rewraps only on a real size change, because the breaks depend on the width.
		if(width!=newWidth||height!=newHeight){
			super.setSize(newWidth,newHeight);
			this.wrapText(text);
		}

	}
	@Override
	public void paintChild(Component2 child,GraphicsContext g){
		WrappedLabel label=(WrappedLabel)child;
		TextFont oldFont=g.getFont();
		g.setFont(label.font);
		g.setColor(label.foregroundColors[label.getState()]);
		int x = label.border.insetTop;
		int y=label.border.insetLeft;
		for(int i=0;i < label.lines.length;++i){
			g.drawString(label.lines[i],x,y);
			y+=label.font.getHeight()+label.lineSpacing;
		}
		label.onPostPaint(g);
		// Restores the caller's font after drawing.
		g.setFont(oldFont);
	}
}
