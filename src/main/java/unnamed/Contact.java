package unnamed;

/**
 * A row of the contact list. Kinds: 0 a group, 1 a contact, 2 a group chat, 3 a chat room (the
 * rooms row of the list, or a room opened as a chat), 4 the mail row. Presence 99 is offline.
 */
public class Contact {
  public int kind;
  public int id = -1;
  public int groupId;
  public String groupName = null;
  public String name;
  public String username = null;
  public String phone = null;
  public int presence;
  public int migPresence;
  public String imAccount1 = null;
  public String imAccount2 = null;
  public String imAccount3 = null;
  public String imAccount4 = null;
  public int imPresence1 = 99;
  public int imPresence2 = 99;
  public int imPresence3 = 99;
  public int imPresence4 = 99;
  public int memberCount = 0;
  /**
   * True while the group's members are folded away; its menu then offers "Expand".
   */
  public boolean collapsed = false;

  public Contact(String name, int kind, int presence, int groupId) {
    this.name = name;
    this.kind = kind;
    this.presence = presence;
    this.migPresence = presence;
    this.groupId = groupId;
  }

  public boolean isOnline() {
    return this.presence != 99;
  }

  /**
   * Sets a field from the server's contact packet. The ids are those of ConnectionManager's
   * contact packets (50 to 66).
   */
  public void addField(int field, String value) {
    switch (field) {
      case 50:
        this.id = Integer.parseInt(value);
        break;
      case 51:
        this.groupId = Integer.parseInt(value);
        break;
      case 52:
        this.groupName = value;
        break;
      case 53:
        this.name = value;
        break;
      case 55:
        this.presence = Integer.parseInt(value);
        break;
      case 56:
        this.migPresence = Integer.parseInt(value);
        break;
      case 57:
        this.username = value;
        break;
      case 58:
        this.phone = value;
        break;
      case 59:
        this.imAccount1 = value;
        break;
      case 60:
        this.imAccount2 = value;
        break;
      case 61:
        this.imAccount3 = value;
        break;
      case 62:
        this.imAccount4 = value;
        break;
      case 63:
        this.imPresence1 = Integer.parseInt(value);
        break;
      case 64:
        this.imPresence2 = Integer.parseInt(value);
        break;
      case 65:
        this.imPresence3 = Integer.parseInt(value);
        break;
      case 66:
        this.imPresence4 = Integer.parseInt(value);
        break;
      default:
        break;
    }
  }
}
