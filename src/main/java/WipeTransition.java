import javax.microedition.lcdui.Graphics;

public final class WipeTransition extends Animator
{
	
	public int direction;
	
	/**
	 * Returns 1 only on the tick that uses up the last repeat; otherwise 0.
	 */
	public final int update()
	{
		if(super.finished || repeatCount == 0)
			return 0;
		advance();
		// A negative repeatCount never counts down, so the wipe loops forever.
		if(value == range - 1)
			if(repeatCount > 0 && --repeatCount == 0)
			{
				// Only direction 0 stays finished and stops painting; direction 1 keeps its last
				// full frame.
				if(direction == 0)
					super.finished = true;
				return 1;
			} else
			{
				reset();
			}
		return 0;
	}

	public final void paint(Graphics g)
	{
		if(super.finished)
			return;
		g.setColor(0, 0, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// The clip is split into 64 bands; even bands grow from the left edge and odd bands from
		// the right.
		int h = (clipY + clipHeight) / 64 + 1;
		// range must be at least 2 or this divides by zero.
		int w = (clipX + clipWidth) / (range - 1);
		if(direction == 0)
		{
			for(int i = 0; i < 64; i++)
				if(i % 2 == 0)
					g.fillRect(0, h * i, (8 - value) * (w + i), h);
				else
					g.fillRect(clipWidth - (8 - value) * (w + i), h * i, (8 - value) * (w + i), h);

		} else
		{
			for(int i = 0; i < 64; i++)
				if(i % 2 == 0)
					g.fillRect(0, h * i, value * (w + i), h);
				else
					g.fillRect(clipWidth - value * (w + i), h * i, value * (w + i), h);

		}
		// Restores a fixed 176x220 clip, not the clip that was set before.
		g.setClip(0, 0, 176, 220);
	}

	private void reset()
	{
		value = 0;
		super.finished = false;
	}

	public final void start(int cx, int cy, int cw, int ch, int r, int dir, int e, int repeatCount)
	{
		super.step = 1;
		super.timer = 1;
		super.period = 1;
		clipX = cx;
		clipY = cy;
		clipWidth = cw;
		clipHeight = ch;
		range = r;
		direction = dir;
		extra = e;
		this.repeatCount = repeatCount;
		reset();
	}

	public WipeTransition()
	{
	}
}
