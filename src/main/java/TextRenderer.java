import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{

	public static Image smallFont;
	public static Image mediumFont;
	public static Image largeFont;
	public static int smallCharWidth = 11;
	public static int smallCharHeight = 11;
	public static int mediumCharWidth = 11;
	public static int mediumCharHeight = 11;
	public static int largeCharWidth = 18;
	public static int lineHeight = 13;

	/**
	 * Returns the pixel step after each glyph, not the cell width. Sizes 1 and 2 share one table;
	 * any other size gives 0, so the text takes no width.
	 */
	private static int getCharAdvance(char c, int fontSize)
	{
		// Only upper-case letters are listed, so lower case measures like upper case.
		c = Character.toUpperCase(c);

		if(fontSize == 1 || fontSize == 2)
			switch(c)
			{
			case '!':
			case '\'':
			case ',':
			case '.':
			case ':':
			case 'I':
				return 4;

			case '#':
			case '2':
			case '@':
			case 'G':
			case 'K':
			case 'O':
			case 'Q':
			case 'V':
			case 'X':
				return 9;

			case '&':
			case '*':
			case '4':
			case 'M':
			case 'N':
				return 10;

			case '(':
			case ')':
			case '1':
				return 6;

			case '-':
			case '/':
				return 7;

			case 'W':
				return 11;

			default:
				return 8;
			}
		if(fontSize == 3)
			switch(c)
			{
			case '!':
			case '(':
			case ')':
			case '-':
			case 'I':
				return 8;

			case '#':
			case '@':
			case 'W':
				return 18;

			case '&':
			case 'D':
			case 'K':
			case 'N':
			case 'X':
				return 15;

			case '\'':
			case ':':
				return 5;

			case '*':
				return 9;

			case ',':
			case '1':
				return 7;

			case '.':
				return 4;

			case '/':
			case '0':
			case '5':
			case '6':
			case '7':
			case '9':
			case 'C':
			case 'E':
			case 'F':
			case 'V':
				return 13;

			case '4':
			case 'T':
			case 'Y':
				return 12;

			case '?':
				return 10;

			case 'H':
				return 16;

			case 'J':
			case 'L':
				return 11;

			case 'M':
				return 17;

			default:
				return 14;
			}
		return 0;
	}

	/**
	 * Maps a character to its cell in the glyph sheet: A-Z 0-25, 1-9 26-34, 0 at 35, then
	 * punctuation. Any other character, space included, goes to cell 50.
	 */
	private static int getCharIndex(char c)
	{
		if(c >= 'A' && c <= 'Z')
			return c - 'A';
		if(c >= 'a' && c <= 'z')
			return c - 'a';
		if(c >= '1' && c <= '9')
			return (c - '1') + 26;
		if(c == '0')
			return 35;
		if(c == ':')
			return 36;
		if(c == '-')
			return 37;
		if(c == '(')
			return 38;
		if(c == ')')
			return 39;
		if(c == '.')
			return 40;
		if(c == '/')
			return 41;
		if(c == '+')
			return 42;
		if(c == '"' || c == '\'')
			return 43;
		if(c == '@')
			return 44;
		if(c == '!')
			return 45;
		if(c == ',')
			return 46;
		if(c == '?')
			return 47;
		if(c == '*')
			return 48;
		return c != '#' ? 50 : 49;
	}

	public static int measureWidth(String str, int fontSize)
	{
		int w = 0;
		for(int i = 0; i < str.length(); i++)
			w += getCharAdvance(str.charAt(i), fontSize);

		return w;
	}

	public static void drawText(String str, int x, int y, int fontSize, int alignment)
	{
		drawAligned(str, x, y, fontSize, alignment, 0, 0, 240, 320);
	}

	public static void drawAligned(String str, int x, int y, int fontSize, int alignment, int clipX, int clipY, int clipW, int clipH)
	{
		// Right alignment moves the anchor one pixel left.
		if(alignment == 2)
			x--;
		int right = x;
		for(int i = 0; i < str.length(); i++)
			right += getCharAdvance(str.charAt(i), fontSize);

		int left;
		if(alignment == 0)
			left = x;
		else
		if(alignment == 1)
			left = x - (right - x) / 2;
		else
			left = x - (right - x);
		int currX = left;
		for(int i = 0; i < str.length(); i++)
		{
			int charIndex = getCharIndex(str.charAt(i));
			int charAdvance = getCharAdvance(str.charAt(i), fontSize);
			// glyph sheets hold 10 characters per row
			int fontRow = charIndex / 10;
			// The clip is clamped to the box so glyphs that cross its edge are cut off.
			int currClipX = currX >= clipX ? currX : clipX;
			int currClipY = y <= clipY ? clipY : y;
			if(fontSize == 1)
			{
				int currClipW;
				if(currX + smallCharWidth > clipX + clipW)
				{
					currClipW = clipX + clipW - currX;
					if(currClipW > clipW)
						currClipW = clipW;
				} else
				{
					currClipW = currX < clipX ? currX + smallCharWidth - clipX : smallCharWidth;
				}
				// Unlike the medium and large branches, this height is not capped at clipH.
				int currClipH = y + smallCharHeight > clipY + clipH ? clipY + clipH - y : y < clipY ? y + smallCharHeight - clipY : smallCharHeight;
				BattleCanvas.graphics.setClip(currClipX, currClipY, currClipW, currClipH);
				// The sheet is shifted so that only the wanted cell shows inside the clip. With
				// index 23 (row 2, column 3), the small sheet is drawn at currX-33, y-22.
				BattleCanvas.graphics.drawImage(smallFont, currX - (charIndex - fontRow * 10) * smallCharWidth, y - fontRow * smallCharHeight, Graphics.TOP | Graphics.LEFT);
			} else
			if(fontSize == 2)
			{
				int currClipW;
				if(currX + mediumCharWidth > clipX + clipW)
				{
					currClipW = clipX + clipW - currX;
					if(currClipW > clipW)
						currClipW = clipW;
				} else
				{
					currClipW = currX < clipX ? currX + mediumCharWidth - clipX : mediumCharWidth;
				}
				int currClipH;
				if(y + mediumCharHeight > clipY + clipH)
				{
					currClipH = clipY + clipH - y;
					if(currClipH > clipH)
						currClipH = clipH;
				} else
				{
					currClipH = y < clipY ? y + mediumCharHeight - clipY : mediumCharHeight;
				}
				BattleCanvas.graphics.setClip(currClipX, currClipY, currClipW, currClipH);
				BattleCanvas.graphics.drawImage(mediumFont, currX - (charIndex - fontRow * 10) * mediumCharWidth, y - fontRow * mediumCharHeight, Graphics.TOP | Graphics.LEFT);
			} else
			{
				int currClipW;
				if(currX + largeCharWidth > clipX + clipW)
				{
					currClipW = clipX + clipW - currX;
					if(currClipW > clipW)
						currClipW = clipW;
				} else
				{
					currClipW = currX < clipX ? currX + largeCharWidth - clipX : largeCharWidth;
				}
				int currClipH;
				if(y + lineHeight > clipY + clipH)
				{
					currClipH = clipY + clipH - y;
					if(currClipH > clipH)
						currClipH = clipH;
				} else
				{
					currClipH = y < clipY ? y + lineHeight - clipY : lineHeight;
				}
				BattleCanvas.graphics.setClip(currClipX, currClipY, currClipW, currClipH);
				BattleCanvas.graphics.drawImage(largeFont, currX - (charIndex - fontRow * 10) * largeCharWidth, y - fontRow * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			currX += charAdvance;
		}

		// Leaves the clip at a full 240x320 screen for later drawing.
		BattleCanvas.graphics.setClip(0, 0, 240, 320);
	}

	public TextRenderer()
	{
	}

	static
	{
		try
		{
			smallFont = Image.createImage("/SmallChars.i");
			// If loading fails, the font fields stay null and drawing text will fail later.
			mediumFont = Image.createImage("/MediumChars.i");
			largeFont = Image.createImage("/LargeChars.i");
		}
		catch(Exception ex) { }
	}
}
