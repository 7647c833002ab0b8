package unnamed;

/**
 * One item of a FormView. Types: 0 input field, 1 password field, 2 text line, 4 separator, 5
 * button, 6 option line. Only the first line of an option has the icon, and text names the option.
 */
public class ListItem2 {
  public boolean hasIcon;
  public boolean checked = false;
  public String text;
  public int type;
  public String label;

  public ListItem2(boolean hasIcon, String text, int type, String label) {
    this.hasIcon = hasIcon;
    this.text = text;
    this.type = type;
    this.label = label;
  }

  public ListItem2(boolean hasIcon, boolean checked, String text, int type, String label) {
    this(hasIcon, text, type, label);
    this.checked = checked;
  }
}
