#!/bin/sh
# Makes the binary seed files of the stand-in web server from music.txt and users.txt (needs sox, lame and a JDK):
# 6 s, 11025 Hz mono, 8 kbps MP3s (backing track: one tone; full track: the tone plus a "voice" a fifth above),
# tiny JPEGs (gallery default, avatars of users 1 and 2) and a dummy kcity.apk.
set -e
cd "$(dirname "$0")"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
grep -v '^#' music.txt | while read -r id title singer rec; do
	nn=$(printf %02d $((id % 100)))
	mkdir -p aichang_media/$nn aichang_media_full/$nn
	f=$((200 + id % 100 * 40))
	sox -n -r 11025 -c 1 -b 16 "$tmp/b.wav" synth 6 sine $f gain -9
	sox -n -r 11025 -c 1 -b 16 "$tmp/v.wav" synth 6 sine $((f * 3 / 2)) tremolo 2 gain -9
	sox -m "$tmp/b.wav" "$tmp/v.wav" "$tmp/f.wav"
	lame --silent -b 8 --resample 11.025 -m m "$tmp/b.wav" aichang_media/$nn/$id.mp3
	lame --silent -b 8 --resample 11.025 -m m "$tmp/f.wav" aichang_media_full/$nn/$id.mp3
done
cat > "$tmp/Jpeg.java" <<'JAVA'
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
class Jpeg {
	public static void main(String[] a) throws Exception {
		BufferedImage i = new BufferedImage(Integer.parseInt(a[1]), Integer.parseInt(a[2]), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = i.createGraphics();
		g.setColor(new Color(Integer.parseInt(a[3], 16)));
		g.fillRect(0, 0, i.getWidth(), i.getHeight());
		g.setColor(Color.WHITE);
		g.fillOval(i.getWidth() / 4, i.getHeight() / 4, i.getWidth() / 2, i.getHeight() / 2);
		ImageIO.write(i, "jpg", new File(a[0]));
	}
}
JAVA
mkdir -p gallery avatar app
java -Djava.awt.headless=true "$tmp/Jpeg.java" gallery/default.jpg 96 44 3366cc
java -Djava.awt.headless=true "$tmp/Jpeg.java" avatar/1.jpg 48 48 cc6633
java -Djava.awt.headless=true "$tmp/Jpeg.java" avatar/2.jpg 48 48 cc3399
printf 'stand-in update package: not an apk, so the app refuses to install it\n' > app/kcity.apk
