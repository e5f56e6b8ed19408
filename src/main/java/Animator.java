public class Animator
{
    public int value;
    public int range;
    public boolean finished;
    public int step;
    public int period;
    public int timer;
    public int startX;
    public int startY;
    public int frameCount;
    public int loopIndex;
    public int extra;
    public int endX;
    public int endY;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int repeatCount;

    public Animator()
    {
        finished = false;
        repeatCount = 1;
    }

    public Animator(int value, int step, int timer, int range, int startX, int startY, int endX, int endY, int extra, int clipWidth, int clipHeight, int frameCount)
    {
        finished = false;
        repeatCount = 1;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.value = value;
        this.range = range;
        this.step = step;
        this.timer = timer;
        period = timer;
        this.extra = extra;
        clipX = 0;
        clipY = 0;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        this.frameCount = frameCount;
        repeatCount = 1;
    }

    /**
     * Moves value by step once every period calls, wrapping to stay in 0..range-1. With period 3,
     * step 1, range 8: value rises every third call and 7 becomes 0.
     */
    public final void advance()
    {
        // A period of 0 or less freezes value.
        if(period > 0 && --timer <= 0)
        {
            timer = period;
            value += step;
            // After wrapping, value is always 0 or range-1, not the overflowed remainder.
            if(value >= range)
                value = 0;
            else
            if(value < 0)
                value = range - 1;
        }
    }
}
