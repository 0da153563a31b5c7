package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's user name and password, kept in record store "user_pass" (writeUTF user, writeUTF
 * pass) once a login has succeeded. {@link #user} and {@link #pass} each hold one of the two.
 */
public final class Credentials
{
    /** The record store holding the last good login. */
    public static final String STORE = "user_pass";

    public static final Credentials user = new Credentials();
    public static final Credentials pass = new Credentials();

    private String value = "";

    private Credentials()
    {
    }

    public final String get()
    {
        return value;
    }

    public final void set(String v)
    {
        value = v == null ? "" : v;
    }

    /**
     * Loads user and pass from the record store; returns false (and leaves both as they are) when
     * nothing usable is stored.
     */
    public static boolean prepare()
    {
        byte[] data = MathUtil.read(STORE);
        if (data == null)
        {
            return false;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String u = in.readUTF();
            String p = in.readUTF();
            user.set(u);
            pass.set(p);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Stores the current user and pass, replacing what was stored. */
    public static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(user.get());
            out.writeUTF(pass.get());
            MathUtil.writeRecord(STORE, bytes.toByteArray());
        }
        catch (IOException e)
        {
        }
    }
}
