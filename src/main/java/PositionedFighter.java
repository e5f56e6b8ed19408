/**
 * Base of Fighter: where a fighter stands, the velocity it moves by, its body size, whether it is
 * hidden, and the area it moves in.
 */
public class PositionedFighter {
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public boolean hidden;
    public int areaWidth;
    public int areaHeight;
    public int animFrame;
    public int boundX;

    public PositionedFighter() {
    }

    /**
     * Only the start position, the left bound and the area are kept; nothing reads the other
     * arguments.
     */
    public PositionedFighter(int a, int b, int c, int kind, int startX, int startY, int boundX, int d, int e, int areaWidth, int areaHeight) {
        posX = startX;
        posY = startY;
        this.boundX = boundX;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }
}
