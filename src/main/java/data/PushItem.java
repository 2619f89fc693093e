package data;

/** One saved push as the push history lists it (filled from a row of the push database). */
public class PushItem {
	/**
	 * The row's _id; updateCheckYn and deleteById find the row by this number.
	 */
	private int id;
	/**
	 * Y or N text from check_yn, which starts as N on every inserted row.
	 */
	private String checkYn;
	/**
	 * benefit, selected and placeholder have no column in the push table; they are set apart from
	 * the row.
	 */
	private boolean benefit;
	private String key;
	private String loadUrl;
	private String pushKey;
	/**
	 * Stored text, not parsed: insertRetry writes yyyy/MM/dd HH:mm:ss, insertPush keeps whatever
	 * text it is given.
	 */
	private String regDate;
	private boolean selected;
	private boolean placeholder;
	private boolean personalized;
	private String title;
	private String message;
	private String imgUrl;
	private String imgWidth;
	private String imgHeight;
	private String ctp;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getCheckYn() { return checkYn; }
	public void setCheckYn(String checkYn) { this.checkYn = checkYn; }
	public boolean isBenefit() { return benefit; }
	public void setBenefit(boolean benefit) { this.benefit = benefit; }
	public void setKey(String key) { this.key = key; }
	public String getLoadUrl() { return loadUrl; }
	public void setLoadUrl(String loadUrl) { this.loadUrl = loadUrl; }
	public String getPushKey() { return pushKey; }
	public void setPushKey(String pushKey) { this.pushKey = pushKey; }
	public String getRegDate() { return regDate; }
	public void setRegDate(String regDate) { this.regDate = regDate; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public boolean isPlaceholder() { return placeholder; }
	public void setPlaceholder(boolean placeholder) { this.placeholder = placeholder; }
	public void setPersonalized(boolean personalized) { this.personalized = personalized; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getImgUrl() { return imgUrl; }
	public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
	/** Size of the loaded image (set by the list row when it shows it), for the Kakao image share. */
	public String getImgWidth() { return imgWidth; }
	public void setImgWidth(String imgWidth) { this.imgWidth = imgWidth; }
	public String getImgHeight() { return imgHeight; }
	public void setImgHeight(String imgHeight) { this.imgHeight = imgHeight; }
	public void setCtp(String ctp) { this.ctp = ctp; }
}
