package com.belnevel.mediaapp;

import com.belnevel.symphony.ReflectionHelper;
import com.sun.net.httpserver.HttpServer;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Media that the tests make themselves: short PCM WAV files, and a local HTTP server on
 * 127.0.0.1 that answers each request with the next status of a list, then with the last one.
 */
public class TestMedia
{
	public static File wav(File dir, String name, int milliseconds) throws Exception
	{
		int rate = 8000;
		int samples = rate * milliseconds / 1000;
		ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
		{
			data.putShort((short) (Math.sin(i * 0.3) * 8000));
		}
		File file = new File(dir, name);
		Files.write(file.toPath(), data.array());
		return file;
	}

	public static final class Server
	{
		public final HttpServer http;
		public final List<String> requests = new ArrayList<>();
		/** When set, the body stops after this many bytes until the latch is opened. */
		public int stallAfter = -1;
		public final CountDownLatch held = new CountDownLatch(1);

		/** Serves the body under any path, with the given statuses in turn. */
		public Server(byte[] body, String contentType, int... statuses) throws Exception
		{
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				int status;
				synchronized (requests)
				{
					requests.add(exchange.getRequestURI().getPath());
					status = statuses[Math.min(requests.size(), statuses.length) - 1];
				}
				byte[] answer = status == 200 ? body : new byte[0];
				exchange.getResponseHeaders().add("Content-Type", contentType);
				exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					int part = stallAfter < 0 ? answer.length : stallAfter;
					out.write(answer, 0, part);
					out.flush();
					held.await(stallAfter < 0 ? 0 : 60, TimeUnit.SECONDS);
					out.write(answer, part, answer.length - part);
				}
				catch (InterruptedException e)
				{
					// The answer ends unfinished
				}
			});
			http.start();
		}

		public String url(String path)
		{
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public int count()
		{
			synchronized (requests)
			{
				return requests.size();
			}
		}
	}

	/** The ExoPlayer that the video player's proxy holds. */
	public static ExoPlayer exoPlayer(VideoPlayerWithExoPlayer player) throws Exception
	{
		return (ExoPlayer) ReflectionHelper.getField(ReflectionHelper.getField(player, "mExoPlayerProxy"), "mExoPlayer");
	}
}
