/*
 * Stand-in server, part of StandInServer: the message kinds of the More menu's screens. Each answer is
 * computed from the request and the data files beside this class: data/faq.txt (question|header|answer
 * lines).
 *
 *   User cmd=faq (51)  the FAQ list: one RouteOptions a question (enabled, question, no address,
 *                      "question<b>header</b>\nanswer" as FaqInfoActivity splits it)
 *   User cmd=inviteRecommend (56)  an invite kept here (to, msg, snd); the answer: 0, to, msg, snd,
 *                      the invite text, the link the client shares, the count of invites from that sender
 */
package se.pridatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import se.pridatra.standin.StandInServer.Call;
import se.pridatra.standin.StandInServer.Reply;

final class MoreKinds
{
  /** One invite as a client sent it. */
  static final class Invite
  {
    final String to;
    final String message;
    final String sender;

    Invite(String to, String message, String sender)
    {
      this.to = to;
      this.message = message;
      this.sender = sender;
    }
  }

  /** The invites clients sent while the stand-in runs, in order. */
  final List<Invite> invites = new ArrayList<>();

  private MoreKinds()
  {
  }

  static void register(StandInServer s)
  {
    MoreKinds kinds = new MoreKinds();
    s.on("User", "faq", 51, MoreKinds::faq);
    s.on("User", "inviteRecommend", 56, kinds::invite);
  }

  /** The lines of a data file split by '|', comments and blank lines left out. */
  private static List<String[]> rows(String file) throws IOException
  {
    byte[] data = StandInServer.readData(file);
    if (data == null)
    {
      throw new IOException("no data file " + file);
    }
    List<String[]> rows = new ArrayList<>();
    for (String line : new String(data, StandardCharsets.UTF_8).split("\n"))
    {
      line = line.trim();
      if (!line.isEmpty() && !line.startsWith("#"))
      {
        rows.add(line.split("\\|", -1));
      }
    }
    return rows;
  }

  /** tstr: u8 length, then UTF-8; 0xFF is null (DataReader.readTinyString). */
  private static void writeTiny(DataOutputStream out, String s) throws IOException
  {
    if (s == null)
    {
      out.writeByte(0xFF);
      return;
    }
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeByte(Math.min(b.length, 127));
    out.write(b, 0, Math.min(b.length, 127));
  }

  /** sstr with -1 for null (DataReader.readString). */
  private static void writeShort(DataOutputStream out, String s) throws IOException
  {
    if (s == null)
    {
      out.writeShort(-1);
      return;
    }
    StandInServer.writeShortString(out, s);
  }

  // ---- FAQ ----

  private static Reply faq(Call call) throws IOException
  {
    List<String[]> rows = rows("faq.txt");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(rows.size());
    for (String[] row : rows)
    {
      out.writeBoolean(true);
      writeTiny(out, row[0]);
      writeShort(out, null);
      writeShort(out, row[0] + "<b>" + row[1] + "</b>\n" + row[2].replace("\\n", "\n"));
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- invite ----

  private synchronized Reply invite(Call call) throws IOException
  {
    String to = call.param("to");
    if (to == null || to.isEmpty())
    {
      return Reply.error("No recipient");
    }
    Invite invite = new Invite(to, call.param("msg"), call.param("snd"));
    invites.add(invite);
    int fromSender = 0;
    for (Invite i : invites)
    {
      fromSender += String.valueOf(i.sender).equals(String.valueOf(invite.sender)) ? 1 : 0;
    }
    String link = "http://localhost/invite/" + invites.size();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    writeTiny(out, invite.to);
    writeTiny(out, invite.message);
    writeTiny(out, invite.sender);
    writeShort(out, invite.message + " " + link);
    writeTiny(out, link);
    out.writeShort(fromSender);
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }
}
