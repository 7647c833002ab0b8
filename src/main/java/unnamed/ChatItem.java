package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A packet: its type, the number of the request it belongs to (0 for what the server sends on its
 * own) and its fields. On the wire: type, seq, field count, then each field as id, kind and value.
 */
public class ChatItem {
  public short type;
  public int seq = 0;
  public Vector fields = new Vector();

  public ChatItem(short type) {
    this.type = type;
  }

  public void addField(ProfileField field) {
    // A field replaces the one with the same id, so an edited profile sends each field once.
    for (int i = 0; i < this.fields.size(); i++) {
      if (((ProfileField) this.fields.elementAt(i)).id == field.id) {
        this.fields.setElementAt(field, i);
        return;
      }
    }
    this.fields.addElement(field);
  }

  public ChatItem add(int id, String text) {
    if (text != null) {
      this.addField(new ProfileField((short) id, text));
    }
    return this;
  }

  private ProfileField find(short id) {
    for (int i = 0; i < this.fields.size(); i++) {
      if (((ProfileField) this.fields.elementAt(i)).id == id) {
        return (ProfileField) this.fields.elementAt(i);
      }
    }
    return null;
  }

  // A byte field reads as its number, and a missing field as null.
  public String getField(short id) {
    ProfileField field = this.find(id);
    if (field == null || field.kind == 2) {
      return null;
    }
    return field.kind == 1 ? String.valueOf(field.value) : field.text;
  }

  // A missing field reads as -1.
  public int getNumber(short id) {
    String text = this.getField(id);
    return text == null ? -1 : Integer.parseInt(text);
  }

  public byte[] getData(short id) {
    ProfileField field = this.find(id);
    return field == null ? null : field.data;
  }

  public void write(DataOutputStream out) throws IOException {
    out.writeShort(this.type);
    out.writeInt(this.seq);
    out.writeShort(this.fields.size());
    for (int i = 0; i < this.fields.size(); i++) {
      ProfileField field = (ProfileField) this.fields.elementAt(i);
      out.writeShort(field.id);
      out.writeByte(field.kind);
      if (field.kind == 0) {
        out.writeUTF(field.text);
      }
      else if (field.kind == 1) {
        out.writeByte(field.value);
      }
      else {
        out.writeInt(field.data.length);
        out.write(field.data);
      }
    }
  }

  public static ChatItem read(DataInputStream in) throws IOException {
    ChatItem item = new ChatItem(in.readShort());
    item.seq = in.readInt();
    int count = in.readShort();
    for (int i = 0; i < count; i++) {
      short id = in.readShort();
      byte kind = in.readByte();
      if (kind == 0) {
        item.fields.addElement(new ProfileField(id, in.readUTF()));
      }
      else if (kind == 1) {
        item.fields.addElement(new ProfileField(id, in.readByte()));
      }
      else {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        item.fields.addElement(new ProfileField(id, data));
      }
    }
    return item;
  }
}
