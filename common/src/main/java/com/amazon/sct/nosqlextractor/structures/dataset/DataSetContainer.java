/*
 * Bounded hand-off queue between a producer that adds DataSet batches and a consumer that drains
 * them through a Stream. The cursor counts queued sets and is mirrored into state on every change,
 * and all waits and wakeups go through the sync monitor. A producer blocks in add when the queue
 * is near full, while the consumer's spliterator blocks until sets arrive, takes every queued set
 * at once and shifts the rest down. setEnd must follow the last add so that waiting threads wake
 * and the stream can finish.
 */
package com.amazon.sct.nosqlextractor.structures.dataset;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class DataSetContainer {

  private final DataSet[] container;
  /**
   * Copy of cursor that the wait loops test; it is written through setState so that each change
   * notifies waiters.
   */
  private volatile int state = 0;
  private volatile byte cursor;
  private volatile boolean end;

  private final byte balance;

  private final Object sync = new Object();

  public DataSetContainer(byte balance) {
    this.balance = balance;
    container = new DataSet[balance];
  }

  public DataSetContainer() {
    this.balance = Byte.MAX_VALUE;
    container = new DataSet[balance];
  }

  private DataSetContainer(DataSet[] container, boolean wasEnd) {
    this.container = container;
    this.balance = (byte) container.length;
    this.end = wasEnd;
  }

  public void add(DataSet set) throws InterruptedException {

    // With the default 127, a producer blocks while 100 or more sets are queued; a balance below
    // 100 blocks it while every slot is taken.
    if (cursor + 1 >= balance) {
      waitForRecession(Math.min(100, balance));
    }

    synchronized (sync) {
      // The store and increment happen under the lock, and state then mirrors the new count so
      // that a waiting consumer wakes.
      container[cursor++] = set;
      setState(cursor);
    }
  }

  private DataSet[] cutPart(int cutSize) {
    if (cursor >= cutSize) {
      return cutDeque(cutSize);
    } else {
      throw new UnsupportedOperationException(" cutpart " + cutSize + " cursot" + cursor);
    }
  }

  private DataSet[] cutDeque(int cutSize) {
    DataSet[] part = new DataSet[cutSize];
    synchronized (sync) {

      System.arraycopy(container, 0, part, 0, cutSize);
      // Shifts the remaining slots down so that the oldest set stays at index zero.
      System.arraycopy(container, cutSize, container, 0, container.length - cutSize);

      cursor = (byte) (cursor - cutSize);
    }
    // Publishing the lower count wakes a producer blocked in waitForRecession.
    setState(cursor);

    return part;
  }

  public static class PossibleLevels {

    public final static int NEW = 0;

    public final static int SMALL = 30;

    public final static int MEDIUM = 60;

    public final static int LARGE = 100;

    public final static int CRITICAL = 120;

    /**
     * END and ERROR lie above 127, the largest value a byte cursor can hold.
     */
    public final static int END = 1024;

    public final static int ERROR = Integer.MAX_VALUE;
  }

  public void setEnd() {
    this.end = true;
    synchronized (sync) {
      sync.notifyAll();
    }
  }

  void setState(int newState) {
    synchronized (sync) {
      state = newState;
      sync.notifyAll();
    }
  }

  void waitForRecession(int recessionLevel) throws InterruptedException {

    synchronized (sync) {
      // Returns once state drops below the level or end is set.
      while (state >= recessionLevel && !end) {
        sync.wait();
      }
    }
  }

  void waitForProcession(int processionLevel) throws InterruptedException {
    synchronized (sync) {
      // Returns once state exceeds the level or end is set; with level 1 the consumer keeps
      // waiting while just one set is queued.
      while (state <= processionLevel && !end) {
        sync.wait();
      }
    }
  }

  public Stream<DataSet> stream() {
    return StreamSupport.stream(spliterator(), false);
  }

  public Spliterator<DataSet> spliterator() {
    return new DataSetSourceSpliterator(this);
  }


  final class DataSetSourceSpliterator extends Spliterators.AbstractSpliterator<DataSet> {

    private final DataSetContainer owner;
    private final long exactSize;

    private DataSetSourceSpliterator(DataSetContainer container) {
      super(Long.MAX_VALUE, DISTINCT);
      owner = container;
      exactSize = -1;
    }

    /**
     * Blocks on an empty queue until at least two sets are queued or the producer ends, then
     * reports whether anything is left to drain.
     */
    private boolean hasMoreData() {

      if (owner.cursor == 0) {
        if (owner.end && owner.cursor == 0) {
          return false;
        }
        try {
          owner.waitForProcession(1);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      return owner.cursor != 0;
    }

    @Override
    public boolean tryAdvance(Consumer<? super DataSet> action) {
      if (hasMoreData()) {
        // Takes all sets queued at this moment in one cut, so a single call may pass many sets to
        // the action; the loop stops at the first empty slot.
        for (DataSet data : owner.cutPart(cursor)) {
          if (data == null) {
            break;
          }
          action.accept(data);
        }
      } else {
        return false;
      }
      // After draining, the spliterator reports no further elements only when the producer has
      // also ended; the end flag is read first, so a set added before it is still seen.
      if (owner.end && owner.cursor == 0) {
        return false;
      }
      return true;
    }

    @Override
    public long getExactSizeIfKnown() {
      // Reports the current queue length, not a count of all remaining elements.
      return this.owner.cursor;
    }

    @Override
    public long estimateSize() {
      return Long.MAX_VALUE;
    }
  }
}
