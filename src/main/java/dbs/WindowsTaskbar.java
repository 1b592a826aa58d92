/*
 * Gives a launcher window its own Windows taskbar identity by writing four properties (application
 * id, relaunch command, relaunch icon and display name) into the window's shell property store,
 * and clears them when the window is closing. install checks the operating system and that the
 * process runs from the launcher executable, writes the icon to a file under the installation,
 * then calls setIdentity. Store wraps COM setup, SHGetPropertyStoreForWindow, the SetValue and
 * Release table calls and the matching CoUninitialize. Failures inside install are swallowed, so
 * the window works without the identity.
 */
package dbs;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

final class WindowsTaskbar {
   private static final UUID APP_MODEL = UUID.fromString("9f4c2855-9f79-4b39-a8d0-e1d42de1d5f3");
   private static final UUID PROPERTY_STORE = UUID.fromString("886d8eeb-8cf2-4446-8d02-cdba1dbdcf99");
   private static final int RELAUNCH_COMMAND = 2;
   private static final int RELAUNCH_ICON = 3;
   private static final int DISPLAY_NAME = 4;
   private static final int APP_ID = 5;
   private static void check(int result) {
      // Failed HRESULTs have the sign bit set, so any negative value throws; toHexString prints
      // its two's-complement form as eight hex digits.
      if (result < 0) {
         throw new IllegalStateException("Erreur Windows 0x" + Integer.toHexString(result));
      }
   }

   static void install(Window window, Path installation) {
      if (installation == null || !Game.os().equals("windows")) {
         return;
      }
      try {
         var executable = ProcessHandle.current().info().command().map(Path::of);
         // Skips any other process, such as a plain java command, since the relaunch command is
         // built from this executable path.
         if (executable.isEmpty()
             || !executable.get().getFileName().toString().equalsIgnoreCase("DragonBlockSuper.exe")) {
            return;
         }
         var icon = installIcon(installation);
         // Creates the native peer so getWindowPointer has a window handle to return.
         window.addNotify();
         Pointer handle = Native.getWindowPointer(window);
         setIdentity(handle, executable.get(), icon);
         window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
               try (var store = new Store(handle)) {
                  // Reuses the handle taken at install; errors are ignored so closing goes on
                  // regardless.
                  store.set(APP_ID, null);
                  store.set(RELAUNCH_COMMAND, null);
                  store.set(RELAUNCH_ICON, null);
                  store.set(DISPLAY_NAME, null);
               } catch (RuntimeException | LinkageError _) {
               }
            }
         });
      } catch (IOException | RuntimeException | LinkageError _) {
      }
   }

   static Path installIcon(Path installation) throws IOException {
      try (var input = WindowsTaskbar.class.getResourceAsStream("/DragonBlockSuper.ico")) {
         Protocol.require(input != null, "Icône Windows absente.");
         // Capped at 256 KiB. The first 6 bytes of the SHA-256 become 12 hex characters of the
         // file name, so a changed icon is written under a new name.
         byte[] icon = Protocol.read(input, 256 * 1024);
         String digest = HexFormat.of().formatHex(Protocol.digest("SHA-256").digest(icon), 0, 6);
         Path directory = Protocol.directory(installation.resolve("taskbar"));
         Path target = directory.resolve("DragonBlockSuper-Launcher-" + digest + ".ico");
         // Rewrites when the file is missing, is a symbolic link or other non-regular entry, or
         // holds different bytes.
         if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
             || !Arrays.equals(icon, Protocol.read(target, 256 * 1024))) {
            Protocol.write(target, icon);
         }
         return target.toAbsolutePath();
      }
   }

   static void setIdentity(Pointer handle, Path executable, Path icon) {
      try (var store = new Store(handle)) {
         // Quotes keep a path with spaces as one argument; ",0" picks the first icon in the file.
         store.set(RELAUNCH_COMMAND, "\"" + executable.toAbsolutePath() + "\"");
         store.set(RELAUNCH_ICON, icon.toAbsolutePath() + ",0");
         store.set(DISPLAY_NAME, "DragonBlockSuper");
         store.set(APP_ID, "DragonBlockSuper.Launcher");
      }
   }

   private static final class Store implements AutoCloseable {
      private final Pointer instance;
      private final NativeLibrary ole;
      private final boolean uninitialize;

      Store(Pointer window) {
         ole = NativeLibrary.getInstance("Ole32");
         // Apartment-threaded COM; RPC_E_CHANGED_MODE means COM is already initialised differently.
         int initialized = ole.getFunction("CoInitializeEx", Function.ALT_CONVENTION)
             .invokeInt(new Object[] {null, 0x2});
         // S_OK and S_FALSE are both non-negative and each needs a matching CoUninitialize; the
         // changed-mode result is negative and skips it.
         uninitialize = initialized >= 0;
         if (initialized != 0x80010106) {
            check(initialized);
         }
         try {
            try (var iid = new Memory(16)) {
               putGuid(iid, PROPERTY_STORE);
               PointerByReference instance = new PointerByReference();
               check(NativeLibrary.getInstance("Shell32")
                   .getFunction("SHGetPropertyStoreForWindow", Function.ALT_CONVENTION)
                   .invokeInt(new Object[] {window, iid, instance}));
               this.instance = instance.getValue();
            }
         } catch (RuntimeException | LinkageError error) {
            // A throwing constructor means close never runs, so COM is released here before
            // rethrowing.
            uninitialize();
            throw error;
         }
      }

      void set(int propertyId, String text) {
         // key is a PROPERTYKEY, the 16-byte format GUID with the 4-byte property id at offset 16;
         // value is a PROPVARIANT, 24 bytes on 64-bit and 16 on 32-bit, with the type tag at
         // offset 0 and the pointer at offset 8. The string buffer has room for a terminating wide
         // char, and a null resource is skipped by try-with-resources.
         try (var key = new Memory(20); var value = new Memory(Native.POINTER_SIZE == 8 ? 24 : 16);
              var string = text == null ? null : new Memory((text.length() + 1L) * Native.WCHAR_SIZE)) {
            putGuid(key, APP_MODEL);
            key.setInt(16, propertyId);
            // An empty PROPVARIANT removes the property; otherwise it holds a VT_LPWSTR string.
            value.clear();
            if (string != null) {
               string.setWideString(0, text);
               value.setShort(0, (short) 31);
               value.setPointer(8, string);
            }
            // IPropertyStore::SetValue
            check(method(6).invokeInt(new Object[] {instance, key, value}));
         }
      }

      private Function method(int slot) {
         // Reads the table pointer at the start of the object, then the entry at slot times
         // pointer size; slot 6 on 64-bit is offset 48.
         return Function.getFunction(
             instance.getPointer(0).getPointer((long) slot * Native.POINTER_SIZE), Function.ALT_CONVENTION);
      }

      @Override
      public void close() {
         try {
            // IUnknown::Release
            method(2).invokeInt(new Object[] {instance});
         } finally {
            uninitialize();
         }
      }

      private void uninitialize() {
         if (uninitialize) {
            ole.getFunction("CoUninitialize", Function.ALT_CONVENTION).invokeVoid(new Object[0]);
         }
      }
   }

   private static void putGuid(Pointer target, UUID value) {
      // Writes the GUID in its Windows memory layout: the first three fields through setInt and
      // setShort in native byte order, the last 8 bytes in UUID order. Example:
      // 00112233-4455-6677-8899-aabbccddeeff gives fields 0x00112233, 0x4455 and 0x6677, then
      // bytes 88 99 aa bb cc dd ee ff.
      long high = value.getMostSignificantBits();
      long low = value.getLeastSignificantBits();
      target.setInt(0, (int) (high >>> 32));
      target.setShort(4, (short) (high >>> 16));
      target.setShort(6, (short) high);
      for (int index = 0; index < 8; index++) {
         target.setByte(8L + index, (byte) (low >>> (56 - index * 8)));
      }
   }
}
