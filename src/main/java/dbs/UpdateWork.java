/*
 * Lowers the creating thread's priority for the length of a try-with-resources scope and, on
 * Windows, also asks kernel32 to put the thread in background processing mode; close undoes both.
 * Virtual threads are left untouched. The scope must be closed on the thread that opened it, and a
 * second close does nothing.
 */
package dbs;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

final class UpdateWork implements AutoCloseable {
   static UpdateWork begin() {
      return new UpdateWork();
   }

   private final Thread owner = Thread.currentThread();
   private final int original = owner.getPriority();
   private boolean background;
   private boolean closed;

   private UpdateWork() {
      if (owner.isVirtual()) {
         return;
      }
      owner.setPriority(Thread.MIN_PRIORITY);
      if (System.getProperty("os.name", "").startsWith("Windows")) {
         try {
            // Windows.API loads kernel32 only on first use here, so other systems never load it; a
            // failed load surfaces as a LinkageError and leaves background false.
            background = Windows.API.SetThreadPriority(Windows.API.GetCurrentThread(), Windows.THREAD_MODE_BACKGROUND_BEGIN);
         } catch (RuntimeException | LinkageError _) {
            background = false;
         }
      }
   }

   boolean nativeBackground() {
      return background;
   }

   @Override
   public void close() {
      if (closed) {
         return;
      }
      if (Thread.currentThread() != owner) {
         throw new IllegalStateException("Resource scope closed on another thread.");
      }
      // Marked closed before the native call, so a failure there is not repeated; finally still
      // restores the Java priority.
      closed = true;
      try {
         if (background) {
            Windows.API.SetThreadPriority(Windows.API.GetCurrentThread(), Windows.THREAD_MODE_BACKGROUND_END);
         }
      } finally {
         if (!owner.isVirtual()) {
            owner.setPriority(original);
         }
      }
   }

   interface Kernel extends StdCallLibrary {
      Pointer GetCurrentThread();

      boolean SetThreadPriority(Pointer thread, int priority);

      int GetThreadPriority(Pointer thread);
   }

   private static final class Windows {
      static final int THREAD_MODE_BACKGROUND_BEGIN = 0x00010000;
      static final int THREAD_MODE_BACKGROUND_END = 0x00020000;
      static final Kernel API = Native.load("kernel32", Kernel.class);
   }
}
