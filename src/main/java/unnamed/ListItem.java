package unnamed;

/**
 * A server link shown in a menu: its label, the URL it opens and the menu item's value.
 */
public class ListItem {
  public String text;
  public String url;
  public int value;

  public ListItem(String text, String url, int value) {
    this.text = text;
    this.url = url;
    this.value = value;
  }
}
