/**
 * Maps each search mode to a fixed integer code from 1 to 4.
 */
public enum SearchMode {
    KEYWORD(1),RESEARCHAREA(2) ,TOPIC(3), COMPLEX(4) ;
    private int content;
    SearchMode(int content) {
        this.content = content;
    }

    public int getContent() {
        return content;
    }
}
