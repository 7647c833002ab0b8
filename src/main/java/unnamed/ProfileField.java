package unnamed;

/**
 * One field of a packet: a short id with a text, a one-byte value or a block of bytes.
 */
public class ProfileField {
  public short id;
  /**
   * 0 text, 1 a byte, 2 bytes.
   */
  public byte kind;
  public String text = null;
  public byte value = 0;
  public byte[] data = null;

  public ProfileField(short id, String text) {
    this.id = id;
    this.text = text;
  }

  public ProfileField(short id, byte value) {
    this.id = id;
    this.kind = 1;
    this.value = value;
  }

  public ProfileField(short id, byte[] data) {
    this.id = id;
    this.kind = 2;
    this.data = data;
  }
}
