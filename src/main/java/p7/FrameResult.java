package p7;

/**
 * What became of one sampled frame: whether it could be decoded, and the image-check server's
 * answer for it.
 */
public class FrameResult {
    public static final int STATE_NONE = -1;
    public static final int STATE_ALLOWED = 0;
    public static final int STATE_BLOCK = 1;
    public static final int STATE_PENDING = 2;

    private Boolean parsed;
    private boolean pending;
    private boolean checked;
    private int toBlock = -1;
    private int level;
    private int threshold;
    private String imageName;

    /** Whether the frame could be decoded into an image. */
    public void setResult(boolean parsed) {
        this.parsed = parsed;
    }

    /** The frame was sent for a check and no answer came yet. */
    public void markPending() {
        pending = true;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        pending = false;
    }

    public void setToBlock(int toBlock) {
        this.toBlock = toBlock;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }

    /** 1 when the server said block, 0 when it allowed, 2 while waiting for it, -1 otherwise. */
    public int getState() {
        if (checked)
            return toBlock == 1 ? STATE_BLOCK : STATE_ALLOWED;
        return pending ? STATE_PENDING : STATE_NONE;
    }

    /** Nothing more to do for this frame: it is answered, waiting for an answer, or undecodable. */
    boolean isDone() {
        return checked || pending || Boolean.FALSE.equals(parsed);
    }

    @Override
    public String toString() {
        return imageName + ": state=" + getState() + ", level=" + level + "/" + threshold;
    }
}
