/*
 * Decodes the video track of a movie file with an asynchronous MediaCodec and sends chosen frames
 * to an image-check server. start() hands a task to a thread pool; it waits for the file to open,
 * picks the first video track and starts a decoder. The decoder's input callback feeds samples for
 * the frame stamps the movie's queue yields, and its output callback passes each decoded buffer to
 * an executor thread that converts it to a bitmap and calls checkFrame. The worker thread sleeps
 * until the run is finished, the extractor is out of samples, or a deadline runs out; each queued
 * input pushes the deadline three seconds ahead. finish releases the codec and interrupts the
 * worker, after which finishDecoding either starts another pass or forces a decision.
 */
package media.framecheck;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.cyvifen.android.network.NetworkState;
import com.cyvifen.android.utils.ThreadPool;
import com.cyvifen.android.utils.Utils;

import h7.ImageUploader;

import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import l7.Cache;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import p7.FrameResult;
import p7.Movie;

import q7.ImageEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import w6.UrlUtils;

public class FrameScanner {
  private long startTime = 0;
  public Movie movie;
  private Thread worker;
  private long lastActivityTime;
  private boolean finished = false;
  private MediaCodec codec = null;
  /**
   * Elapsed-realtime milliseconds at which the worker's wait loop in start stops; only
   * extendDeadline writes it.
   */
  private long deadline = 0;
  /**
   * Written by onOutputFormatChanged from the codec's current output format.
   */
  private MediaFormat outputFormat = null;
  /**
   * Maps the timestamp passed to queueInputBuffer to its frame stamp. Output lookups use
   * presentationTimeUs, so they only match when the decoder reports the same timestamp it was
   * given. The codec callback thread writes it while executor threads read it.
   */
  private final Map pendingFrames = new ConcurrentHashMap();
  /**
   * Set when the decode task begins and cleared in its last finally step; a task that finds it set
   * returns without decoding.
   */
  private boolean running = false;

  /**
   * Extra parameters sent with every frame upload; the static block fills it with one entry, the
   * is_video flag.
   */
  private static final ArrayList extraParams = new ArrayList();
  /**
   * Count of instances currently in a run, shared by all instances and changed only through
   * setRunning.
   */
  private static int activeRuns = 0;

  static {
    extraParams.add(new Utils.Param("is_video", "1"));
  }

  public FrameScanner(Movie movie) {
    setMovie(movie);
  }

  /**
   * Each call with true adds one to activeRuns and each call with false subtracts one, so the
   * count stays right only while true and false calls alternate.
   */
  private void setRunning(boolean running) {
    this.running = running;
    if (running) {
      incrementActiveRuns();
    } else {
      decrementActiveRuns();
    }
  }

  private void markStart() {
    startTime = SystemClock.elapsedRealtime();
  }

  private void setMovie(Movie movie) {
    this.movie = movie;
  }

  private void setWorker(Thread worker) {
    this.worker = worker;
  }

  private void markLastActivity() {
    this.lastActivityTime = SystemClock.elapsedRealtime();
  }

  private void setFinished(boolean finished) {
    this.finished = finished;
  }

  /**
   * stop and release are guarded apart, so a failing stop still lets release be tried; the field
   * is cleared either way, so a second call does nothing.
   */
  private void releaseCodec() {
    if (getCodec() != null) {
      try {
        getCodec().stop();
      } catch (Throwable t) {}
      try {
        getCodec().release();
      } catch (Throwable t) {}
    }
    setCodec(null);
  }

  /**
   * The interrupt makes the worker's Thread.sleep throw InterruptedException, so the wait loop in
   * start returns at once. If no worker has been set, getWorker() is null and the interrupt
   * throws; finish catches and logs that.
   */
  private void abort() {
    releaseCodec();
    getWorker().interrupt();
  }

  // Waits up to a minute for the movie file to become readable, retrying
  // only when its size has changed since the previous attempt.
  private MediaExtractor openExtractor() {
    long startTime = SystemClock.elapsedRealtime();
    // Starting at 0 means an empty file is waited on rather than opened. A null size (no cache
    // entry and no file) never equals the last size, so an open is tried on every pass.
    Long lastFileSize = 0L;
    while (SystemClock.elapsedRealtime() - startTime < 60000) {
      final Long currentFileSize = currentSize();
      if (currentFileSize != null && currentFileSize.equals(lastFileSize)) {
        lastFileSize = currentFileSize;
        SystemClock.sleep(500);
        continue;
      }
      MediaExtractor mediaExtractor = null;
      try {
        mediaExtractor = new MediaExtractor();
        // The extractor keeps its own copy of the descriptor, so the stream is closed at once.
        try (FileInputStream in = new FileInputStream(getMovie().getFile())) {
          mediaExtractor.setDataSource(in.getFD());
        }
        int tracks = mediaExtractor.getTrackCount();
        // A container with no tracks is not readable yet, so the extractor is released and the
        // loop tries again once the size changes.
        if (tracks > 0) {
          SystemClock.sleep(500);
          return mediaExtractor;
        }
        mediaExtractor.release();
      } catch (Throwable t) {
        if (mediaExtractor != null) {
          try {
            mediaExtractor.release();
          } catch (Throwable t1) {
            SystemClock.sleep(500);
            // If release itself fails, the error leaves openExtractor and ends the run through the
            // outer catch in start.
            throw t1;
          }
        }
      }
      SystemClock.sleep(500);
      mediaExtractor = null;
      // Recording the size makes the next pass wait until the file grows. Example: an open fails
      // at 5000 bytes; the passes that follow only sleep while the size is 5000 and try again once
      // it reads 8000.
      lastFileSize = currentFileSize;
    }
    // After 60 seconds the task in start gets null and returns, and its finally still runs finish,
    // finishDecoding and setRunning(false).
    return null;
  }

  private static void decrementActiveRuns() {
    activeRuns--;
  }

  /**
   * Runs once decoding stops. It either schedules another pass over queued frames or forces a
   * final decision (none when no frame got an answer); errors are only logged.
   */
  private void finishDecoding() {
    try {
      Movie movie = getMovie();
      if (movie.isDecided())
        return;
      movie.refresh();
      // Another pass needs all three conditions: the movie allows it, frames are still queued, and
      // movie.size() is at most 1000. Example: a size of 1001 goes straight to decideEnd even with
      // frames queued.
      if (movie.canContinue() && !movie.getQueue().isEmpty() && movie.size() <= 1000) {
        movie.skip();
        return;
      }
      movie.decideEnd();
    } catch (Throwable t) {
      logging.Log2.d("myCodec",
                "on myCodec decideWhatToAtTheEndOfDecoding: got error " + t);
    }
  }

  private MediaCodec getCodec() {
    return codec;
  }

  /**
   * The cache entry's length is used ahead of the file's length; null means neither is present.
   */
  private Long currentSize() {
    Cache.CacheEntry cacheEntry = (Cache.CacheEntry)getMovie().getCachedEntry();
    if (cacheEntry != null)
      return cacheEntry.length();
    else if (getMovie().getFile().exists())
      return getMovie().getFile().length();
    else
      return null;
  }

  private Movie getMovie() {
    return movie;
  }

  private Thread getWorker() {
    return worker;
  }

  private long getDeadline() {
    return deadline;
  }

  private static void incrementActiveRuns() {
    activeRuns++;
  }

  private void setCodec(MediaCodec codec) {
    this.codec = codec;
  }

  /**
   * Only the first call after a run starts does any work; later calls return at once until the
   * decode task sets finished back to false.
   */
  public void finish(String cause) {
    try {
      if (isFinished())
        return;
      setFinished(true);
      abort();
    } catch (Throwable t) {
      logging.Log2.d("myCodec", "on myCodec setFinish: got error " + t);
    }
  }

  /**
   * Replaces the deadline rather than adding to it. Example: a call with 3 at elapsed time 10,000
   * ms sets 13,000, whatever the value was before.
   */
  public void extendDeadline(long seconds) {
    deadline = SystemClock.elapsedRealtime() + seconds * 1000;
  }

  public boolean isFinished() { return finished; }
  public boolean isRunning() { return running; }

  /**
   * Returns at once; all decoding happens on a pool thread.
   */
  public void start() {

    Runnable decodeTask = new Runnable() {
      public void run() {
        // Guards against a second concurrent run on the same instance; it returns before the try,
        // so the cleanup in its finally does not end the running decode.
        if (isRunning()) {
          return;
        } else {
          setRunning(true);
          // Clearing finished lets a scanner that was finished earlier decode again.
          setFinished(false);
        }
        // abort() interrupts this thread, the one that waits on the decode.
        setWorker(Thread.currentThread());
        try {
          // The open happens inside the outer try, so a null result still reaches the cleanup in
          // the finally.
          MediaExtractor mediaExtractor = openExtractor();
          if (mediaExtractor == null)
            return;
          try {
            markStart();
            markLastActivity();
            // The first deadline gives the decoder three seconds to accept its first sample before
            // the wait loop gives up.
            extendDeadline(3);
            Movie movie = getMovie();
            movie.prepare();
            int numTracks = mediaExtractor.getTrackCount();
            MediaFormat format = null;
            String mime = "";
            long duration=0;
            boolean sawVideo= false;
            // Only the first video track is selected. When there is none, sawVideo stays false and
            // the run only logs.
            for (int i = 0; i < numTracks; ++i) {
               format = mediaExtractor.getTrackFormat(i);
              mime = format.getString(MediaFormat.KEY_MIME);
              if (mime.startsWith("video/")) {
                duration = format.getLong(MediaFormat.KEY_DURATION);
                mediaExtractor.selectTrack(i);
                sawVideo = true;
                break;
              }
            }
            if (sawVideo && duration != 0 &&
                !Utils.isSkipped(mime)) {

              // A duration of -1 means the movie has none yet, so the queue takes the track's
              // KEY_DURATION, which is in microseconds.
              if (movie.getDuration() == -1)
                movie.getQueue().setDuration(duration);
              MediaCodecList codecList =
                  new MediaCodecList(MediaCodecList.REGULAR_CODECS);
              final String codecName = codecList.findDecoderForFormat(format);
              logging.Log2.d("myCodec",
                        "on myCodec, run codec=" + codecName + ", du seconds=" +
                            movie.getDuration() + ", f=" + movie.getFps() + ", runs=" +
                            movie.getRuns() + ", size=" +
                            movie.getFile().length() + ", tracks=" + numTracks);
              setCodec(MediaCodec.createByCodecName(codecName));
              // MediaCodec requires the callback to be set before configure for asynchronous mode.
              getCodec().setCallback(new MediaCodec.Callback() {
                public void onError(@androidx.annotation.NonNull MediaCodec codec,
                                    @androidx.annotation.NonNull MediaCodec.CodecException e) {
                  finish("on myCodec, onError  " + e);
                }

                // synchronized keeps two input callbacks from moving the shared queue and
                // extractor at once.
                public synchronized void onInputBufferAvailable(
                    @androidx.annotation.NonNull MediaCodec codec, int index) {
                  if (movie.isDecided()) {
                    finish("got final decision");
                    return;
                  }
                  Movie.FrameQueue queue = movie.getQueue();
                  try {
                    // Only the branch for unmatched stamps loops; every other branch returns, so
                    // each input buffer gets at most one sample.
                    while (!movie.isDecided() && index >= 0 &&
                           mediaExtractor.getSampleTime() != -1) {
                      Movie.FrameStamp frameStamp = queue.next();
                      // With no stamps left, the queue is marked ended and an end-of-stream buffer
                      // is sent so the decoder flushes its last frames.
                      if (frameStamp == null) {
                        queue.markEnd();
                        codec.queueInputBuffer(index, 0, 0, 0,
                                               MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        logging.Log2.d("myCodec",
                                  "on myCodec, onInputBufferAvailable" +
                                      "  end of frames to check");
                        return;
                      }
                      if (!frameStamp.matches(movie)) {
                        queue.advance();
                        logging.Log2.d(
                            "myCodec",
                            "on myCodec, onInputBufferAvailable  no need to parse this frame");
                        continue;
                      }
                      if (queue.size() > queue.capacity())
                        frameStamp.seekKeyframePrev();
                      else
                        frameStamp.seekExact();
                      long sampleTime = frameStamp.getTimestamp();
                      // SEEK_TO_NEXT_SYNC moves to the first sync sample at or after the stamp's
                      // time. The timestamp queued and used as the pendingFrames key is the
                      // stamp's, not the sample's.
                      mediaExtractor.seekTo(sampleTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                      int sampleSize = mediaExtractor.readSampleData(
                          codec.getInputBuffer(index), 0);
                      // readSampleData returns -1 when no sample is left; the buffer is then not
                      // queued and the method returns.
                      if (sampleSize == -1) {
                        logging.Log2.d("myCodec",
                                  "on myCodec, onInputBufferAvail" +
                                      "able  got length -1 on ts=" + sampleTime);
                        return;
                      } else {
                        // The stamp is stored under the queued timestamp, and each successful
                        // queue pushes the deadline three seconds ahead.
                        codec.queueInputBuffer(index, 0, sampleSize, sampleTime, 0);
                        frameStamp.attach(movie);
                        pendingFrames.put(sampleTime, frameStamp);
                        extendDeadline(3);
                        queue.setCursor(queue.capacity());
                        queue.advance();
                        return;
                      }
                    }
                  } catch (Throwable t) {
                    logging.Log2.d("myCodec",
                              "on myCodec, onInputBufferAvailable  " + t);
                  }
                }

                public void onOutputBufferAvailable(
                    @androidx.annotation.NonNull MediaCodec codec, int index,
                    @androidx.annotation.NonNull MediaCodec.BufferInfo info) {
                  try {
                    if (movie.isDecided())
                      return;
                    // A real buffer is handled on the executor, so conversion and upload do not
                    // hold up the codec's callback thread.
                    if (index >= 0) {
                      Runnable r = new Runnable() {
                        public void run() {
                          Movie.FrameStamp frameStamp = null;
                          try {
                            frameStamp = (Movie.FrameStamp) pendingFrames.get(info.presentationTimeUs);
                            if (frameStamp == null) {
                              logging.Log2.d("myCodec",
                                        "on myCodec, run  cannot find " +
                                            "FrameTimeStamp " + info.presentationTimeUs);
                              return;
                            }
                            Image image = codec.getOutputImage(index);
                            Bitmap bitmap = ImageConverter.toBitmap(
                                ImageConverter.convert(image));
                            // An image that cannot be converted marks the frame's result false and
                            // is not uploaded.
                            if (bitmap == null || bitmap.getWidth() <= 0) {
                              frameStamp.getResult().setResult(false);
                              logging.Log2.d("myCodec",
                                        "on myCodec, run  cannot parse this image");
                              return;
                            }
                            checkFrame(frameStamp, bitmap);
                          } catch (Throwable t) {
                            logging.Log2.d("myCodec",
                                      "on myCodec run: got error 1 " + t +
                                          getMovie().describe());
                            if (frameStamp != null && frameStamp.getResult() != null)
                              frameStamp.getResult().setResult(false);
                          } finally {
                            try {
                              // The output buffer is released on every path, without rendering, so
                              // the decoder can reuse it.
                              codec.releaseOutputBuffer(index, false);
                            } catch (Throwable t) {}
                          }
                        }
                      };
                      ThreadPool.getExecutor().execute(r);
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                      logging.Log2.d("myCodec",
                                "on myCodec, onOutputBufferAvailable  " +
                                    "INFO_OUTPUT_FORMAT_CHANGED");
                    } else {
                      logging.Log2.d("myCodec",
                                "on myCodec, onOutputBufferAvailable else ");
                    }
                  } catch (Throwable t) {
                    logging.Log2.d("myCodec", "on myCodec onOutputBufferAvailab" +
                        "le: got error " + t);
                  }
                }

                public void onOutputFormatChanged(
                    @androidx.annotation.NonNull MediaCodec codec,
                    @androidx.annotation.NonNull MediaFormat format) {
                  outputFormat = codec.getOutputFormat();
                }
              });
              // When the scanner is offline or already finished, the codec is never configured and
              // the task goes straight to cleanup.
              if (!isFinished() && NetworkState.isOnline()) {
                getCodec().configure(format, null, null, 0);
                getCodec().start();
                // Keep the worker alive while frames are still being decoded.
                while (!isFinished() && mediaExtractor.getSampleTime() != -1 &&
                       getDeadline() > SystemClock.elapsedRealtime()) {
                  try {
                    // An interrupt from abort ends the wait and returns through the finally
                    // blocks.
                    Thread.sleep(1000);
                  } catch (InterruptedException e) {
                    return;
                  }
                }
              }
            } else {
              logging.Log2.d("myCodec",
                        "on myCodec, run  cannot find essential data about movie " +
                            movie.describe());
            }
          } finally {
            try {
              // The extractor is released on every path once it has been opened.
              mediaExtractor.release();
            } catch (Throwable t) {
            }
          }
        } catch (Throwable t) {
          finish("on myCodec run: got error 4 " + t);
        } finally {
          // finish does nothing if the run was already finished. running stays true through
          // finishDecoding, so a start issued during the decision returns without decoding.
          finish("normal");
          finishDecoding();
          setRunning(false);
        }
      }
    };
    ThreadPool.getExecutor().execute(decodeTask);
  }

  /**
   * Sends one decoded frame to the image-check server; its answer fills the frame's result and
   * may decide the movie.
   */
  void checkFrame(Movie.FrameStamp frameStamp, Bitmap bitmap) {
    Movie movie = getMovie();
    // Resets startTime to the moment this frame is sent.
    markStart();
    getMovie().onFrameShown();
    // The result is marked true before the upload, and the upload's answer fills in the rest.
    frameStamp.getResult().setResult(true);
    final FrameResult result = frameStamp.getResult();
    Callback<ResponseBody> callback = new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call,
                    Response<ResponseBody> response) {
        JSONObject jsonObject = null;
        try {
          ResponseBody body = response.body();
          if (body == null) {
            logging.Log2.d("myCodec",
                      "on MyRetrofit onResponse: body is null");
            result.setChecked(false);
            return;
          }
          jsonObject = new JSONObject(body.string());
          // Only status 1 is parsed. Any other status leaves the result unchanged, and a parse
          // error marks it unchecked.
          if (jsonObject.getInt("status") == 1) {
            jsonObject = jsonObject.getJSONObject("data");
            boolean to_block = jsonObject.getBoolean("to_block");
            int level = jsonObject.getInt("level");
            int threshold = jsonObject.getInt("threshold");
            logging.Log2.d("myCodec",
                      "on movie, onResponse:  img=" +
                          result.getImageName() + ", response=" +
                          jsonObject);
            result.setToBlock(to_block ? 1 : 0);
            result.setLevel(level);
            result.setThreshold(threshold);
            result.setChecked(true);
            Movie movie = getMovie();
            // A result whose state is 1 blocks the movie. A movie still pending then gets a
            // decision.
            if (result.getState() == 1)
              movie.setBlocked(true);
            if (movie.isPending())
              movie.decide();
          }
        } catch (Throwable t) {
          logging.Log2.d("myCodec",
                    "on MyRetrofit onResponse: got error " +
                        t + ", " + jsonObject
          );
          result.setChecked(false);
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        URL url = call.request().url().url();
        // A local URL only marks the result unchecked. Any other URL logs the error and uploads
        // the same frame again with this callback and false as the last argument.
        if (UrlUtils.isLocal(url)) {
          logging.Log2.d(
              "myCodec",
              "on MyRetrofit, onFailure " + " for picture=" +
                  result.getImageName());
          result.setChecked(false);
        } else {
          logging.Log2.e("myCodec", "onFailure - Upload image(port:" +
              call.request().url().port() + ",url:" + url + ") got error: " + t);
          ImageUploader.upload("check_img", result.getImageName(),
                               extraParams,
              ImageEncoder.toBytes(bitmap), this, false);
        }
        logging.Log2.d(
            "myCodec",
            "on MyRetrofit, onFailure " + " for picture=" +
                result.getImageName());
        result.setChecked(false);
      }
    };
    // Nothing is uploaded once the movie is decided or while offline; otherwise the result is
    // marked pending before the upload starts.
    if (!movie.isDecided() && NetworkState.isOnline()) {
      result.markPending();
      ImageUploader.upload("check_img", result.getImageName(),
                           extraParams,
                           ImageEncoder.toBytes(bitmap), callback, true);
    }
  }
}
