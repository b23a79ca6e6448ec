/*
 * Shows every sequence of one animation as a grid of equal cells, each the sprite's bounds plus
 * padX by padY, and tracks a selected cell. The number of columns comes from the current width and
 * the number of rows from the sequence count, so the last row may be partial. Four key codes move
 * the selection with wrap-around that skips empty cells in the last row, while pointer hover
 * selects the cell under it. Confirming with keys 15 or 13, or hovering the cell already selected,
 * calls repaintWith(235978610). Hiding resets the selection to the first cell.
 */
package com.melbelix.ui.widget;

import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Component2;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.util.ShortPoint;

public final class GridSelector extends Component2
		implements VisibilityListener {
	private AnimPlayer sprite;
	/**
	 * After every move, selected equals row * columns + column. columns and rows are recomputed by
	 * onTick.
	 */
	private int count,spriteWidth,spriteHeight,column,row,selected,columns,rows;
	private int padX = 20;
	private int padY = 20;
	public GridSelector() {
		super(0);
		this.setVisibilityListener(this);
		this.setActive(true);
	}

	@Override
	public final void show(Component2 component) {
	}

	 

	@Override
	public final boolean isReleased(byte keyCode) {
		return super.isReleased(keyCode);
	}

	@Override
	public final boolean isHeld(byte keyCode) {
		boolean isHandled = false;
		// With no columns there is no grid, so the movement keys are left unhandled and the modulo
		// by columns below is never reached.
		if (this.columns == 0 && keyCode >= 16 && keyCode <= 19) {
			return false;
		}
		if ( keyCode == 18) {
			this.column++;
			// Key 18 moves to the next column. On a partial last row it wraps after count %
			// columns cells. Example: count 10 and 4 columns leave 2 cells in the last row, so
			// column 2 there wraps to 0.
			if (this.count % this.columns!=0 && this.row == this.rows - 1) {
				if (this.column >= this.count % this.columns) {
					this.column = 0;
				}
			}else if (this.column >= this.columns) {
				this.column = 0;
			}
			this.selected = this.row * this.columns + this.column;
			isHandled = true;
		} else if (keyCode == 17) {
			this.column--;
			if (this.column < 0) {
				// Key 17 moves to the previous column. Wrapping from the left lands on the last
				// existing cell of the row.
				if (this.count%this.columns != 0 && this.row == this.rows-1) {
					this.column = this.count%this.columns - 1;
				}else {
					this.column = this.columns - 1;
				}
			} 
			this.selected = this.row * this.columns + this.column;
			isHandled = true;
		} else if (keyCode == 19) {
			this.row++;
			// Key 19 moves to the next row. In a column that has no cell in the partial last row,
			// it wraps before reaching that row. Example: count 10, 4 columns, column 3: row 1
			// goes to row 2, which is at least rows - 1, so it becomes 0.
			if (this.count%this.columns != 0 && this.column >= this.count%this.columns ) {
				if (this.row >= this.rows-1) {
					this.row = 0;
				}
			}else if (this.row >= this.rows) {
				this.row = 0;
			}
			this.selected = this.row * this.columns + this.column;
			isHandled = true;
		} else if (keyCode == 16) {
			this.row--;
			if (this.row < 0) {
				if (this.count%this.columns != 0 && this.column >= this.count%this.columns) {
					// For such columns, wrapping upward lands on the second-to-last row, clamped
					// at 0 for a single-row grid.
					this.row = this.rows-2 >= 0?this.rows-2:0;
				}else {
					this.row = this.rows - 1;
				}
			}
			this.selected = this.row * this.columns + this.column;
			isHandled = true;
		} else {
			if (keyCode == 15 || keyCode == 13) {
				this.repaintWith(235978610);
				isHandled = true;
			} else {
				isHandled = super.isHeld(keyCode);
			}
		}
		return isHandled;
	}

	@Override
	public final void hide(Component2 component) {
		this.selected = 0;
		this.row = 0;
		this.column = 0;
	}

	@Override
	public final boolean onHover( int pointerX,int  pointerY) {
		// The first cell whose padded bounds contain the pointer gives a linear index. The current
		// cell confirms, another existing cell becomes selected and ends the event, and a point
		// outside the grid or past count falls through to super.
		if (this.isFocusOwner()) {
			int selRow = -1;
			int row = 0;
			// stop at the first cell under the pointer
			search:
			while (row < this.rows) {
				int col = 0;
				while (col < this.columns) {
					if (pointerX >= (this.spriteWidth + this.padX) * col
							&& pointerX < (col + 1) * (this.spriteWidth + this.padX)
							&& pointerY >= (this.spriteHeight + this.padY) * row
							&& pointerY < (row + 1) * (this.spriteHeight + this.padY)) {
						selRow = row * this.columns + col;
						break search;
					} 
					++col;
				}
				++row;
			}
			if (selRow == this.selected) {
				this.repaintWith(235978610);
			} else if (selRow != -1 && selRow < this.count) {
				this.row = selRow / this.columns;
				this.column = selRow % this.columns;
				this.selected = this.row * this.columns + this.column;
				return true;
			} 
			return super.onHover(pointerX,pointerY);
		}
		this.isFocusedVisible();
		return true;
	}

	@Override
	public final void setSize(int width, int height) {
		super.setSize(width, height);
		this.onTick();
	}

	@Override
	public final void fillPreferredSize(ShortPoint dims) {
		super.fillPreferredSize(dims);
		if (this.sprite != null) {
			 this.onTick();
		}
	}

	private void onTick() {
		int cellWidth = this.spriteWidth + this.padX;
		int height = this.spriteHeight;
		int padding = this.padY;
		// Example: width 130 and a 12-pixel sprite with padX 20 give 130 / 32 = 4 columns. Then
		// count 10 gives 2 full rows plus 1 partial, so 3 rows. With zero columns, rows keeps its
		// old value.
		this.columns = this.getWidth() / cellWidth;
		if (this.columns != 0) {
			this.rows = this.count / this.columns;
			this.rows += (this.count % this.columns > 0 ? 1 : 0);
		}
	}

	public final int computeIndex() {
		// Recomputes the linear index from the current row and column.
		this.selected = this.row * this.columns + this.column;
		return this.selected;
	}

	public final void setSprite(AnimPlayer sprite) {
		// A null sprite is ignored and the previous sprite is kept. The minimum size is seven
		// unpadded sprite widths by seven sprite heights.
		if (sprite != null) {
			this.sprite = sprite;
			this.count = sprite.getSequenceCount();
			this.spriteWidth = sprite.getBoundsRight();
			this.spriteHeight = sprite.getBoundsBottom();
			this.minimumSize.cellX =(short)(this.spriteWidth *7);
			this.minimumSize.cellY =(short)(this.spriteHeight *7);
			this.onTick();
		} 
	}

	@Override
	public final void paintChild(Component2 component, GraphicsContext g) {
		 
		if (this.sprite != null) {
			g.setColor(3355443);
			// The selected cell is filled and then outlined, so the sequences drawn afterwards
			// appear on top of the highlight.
			g.fillRect(this.column*(this.spriteWidth + this.padX), this.row*(this.spriteHeight + this.padY),this.spriteWidth + this.padX, this.spriteHeight + this.padY);
			g.setColor(16777215);
			g.drawRect(this.column * (this.spriteWidth + this.padX), this.row * (this.spriteHeight + this.padY), this.spriteWidth + this.padX, this.spriteHeight + this.padY);
			// Shifting by the negative left and top bounds makes each drawDraw position refer to
			// the sprite's bounding box rather than its origin; the shift is undone after the
			// loop.
			g.translate(-this.sprite.getBoundsLeft(), -this.sprite.getBoundsTop());
			int var_index=0;
			for (int var_row_idx = 0; var_row_idx < this.rows; ++var_row_idx) {
				for (int var_col_idx = 0; var_col_idx < this.columns; ++var_col_idx) {
					var_index = this.columns * var_row_idx + var_col_idx;
					int var_x = (this.spriteWidth + this.padX) * var_col_idx + 2;
					int var_y = (this.spriteHeight + this.padY) * var_row_idx + 2;
					if (var_index < this.count) {
						// One player is reused for every cell by switching it to that cell's
						// sequence just before drawing it.
						sprite.playSequenceNow(var_index);
						sprite.drawAt(g,var_x+(this.padX>>1),var_y+(this.padY>>1));
					}
				}
			}
			g.translate(this.sprite.getBoundsLeft(), this.sprite.getBoundsTop());
		} 
	}
}
