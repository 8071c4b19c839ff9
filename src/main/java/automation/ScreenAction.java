package automation;

/**
 * One click the automation makes on a system screen: the first on-screen text of texts that is
 * found is clicked (or its nearest clickable parent). Actions chain through next, and clicked
 * records that this one was done.
 */
public class ScreenAction {
    private final String name;
    public final String[] texts;
    private final int timeout;
    private ScreenAction next;
    public volatile boolean clicked = false;

    public ScreenAction(String name, int timeout, String... texts) {
        this.name = name;
        this.timeout = timeout;
        this.texts = texts;
    }

    /**
     * An action is disabled while the click it stands for has not been made yet.
     */
    public static boolean isDisabled(ScreenAction action) {
        return !action.clicked;
    }

    public ScreenAction then(ScreenAction next) {
        this.next = next;
        return next;
    }

    public ScreenAction getNext() {
        return next;
    }

    public String getName() {
        return name;
    }

    /** In ms: how long the automation waits for the stage this action starts. */
    public int getTimeout() {
        return timeout;
    }

    /** Only an action with texts to click needs the clicker; one without only opens its screen. */
    public boolean requiresClicker() {
        return texts != null && texts.length > 0;
    }

    @Override
    public String toString() {
        return "ScreenAction{" + name + ", clicked=" + clicked + "}";
    }
}
