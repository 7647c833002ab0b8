package unnamed;

import com.projectgoth.Roshan.Main;

public class ConnectionManager {
  public static String[] accountNames = new String[2];
  public static String[] values = new String[1];

  public ConnectionManager(ChatCanvas canvas, Main midlet, GroupListView groupList,
                           ContactListView contactList) {
    ServerConfig.load(midlet);
  }

  public static boolean hasAccounts() {
    return false;
  }

  public void start() {}

  public void send(short type) {}

  public void send(short type, String text) {}

  public void send(short type, String url, String filename) {}

  public void send(short type, int id) {}

  public void send(short type, int network, int flag, boolean offline) {}

  public void cancelRequest() {}

  public void login(String username, String password) {}

  public void register(String username, String password, String phone) {}

  public void requestAccountInfo(String phone) {}

  public void requestHelp(int topic) {}

  public void requestRooms(String search, int page, String recent) {}

  public void requestUserInfo(byte what, String username) {}

  public void requestBlocked() {}

  public void setBlocked(String username, boolean blocked) {}

  public void kick(String username, String room) {}

  public void invite(String imUser, String invitee, String room) {}

  public void addFriend(String name, String phone, String username, String im1, String im2,
                        String im3, String im4, int groupId, boolean share) {}

  public void moveContact(int id, int groupId) {}

  public void acceptContact(String username, boolean add, boolean share, int groupId) {}

  public void createGroup(String name) {}

  public void renameGroup(String name, int groupId) {}

  public void updateDetails(String name, String phone, String username, String im1, String im3,
                            String im2, String im4, int id, int groupId) {}

  public void setPresence(int presence) {}

  public void sendMessage(short type, String to, int id, String text, byte[] data, short kind) {}

  public void sendMessage(short type, String room, String text, int entryType, byte[] data,
                          short kind) {}

  public void requestCallBack(String source, String destination, int quote) {}

  public void inviteFriend(String phone, String name) {}

  public void updateProfile() {}

  public void uploadPhoto(short type, byte[] data, short photoType) {}
}
