package model;

/** One stored bookmark, as the bookmark list shows it. */
public class BookmarkItem
{
    private final int id;
    private final String title;
    private final String url;
    private final String imageUrl;
    /**
     * The only mutable field: list selection, not stored in the bookmark table.
     */
    private boolean checked;

    public BookmarkItem(int id, String title, String url, String imageUrl)
    {
        this.id = id;
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getImageUrl() { return imageUrl; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
