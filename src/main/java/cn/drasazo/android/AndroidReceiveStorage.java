/*
 * Manages where incoming transfer data is written on Android, grouped by a task and request pair.
 * JSON commands passed to invoke open a destination, commit it, abort it or import a staged file.
 * Each open registers a partial under a random token and gives the caller a raw file descriptor to
 * write into. Message kinds go to temporary files in the private cache. Files and folders are
 * created through the Storage Access Framework under the tree URI saved in settings, first under a
 * unique .part name that commit renames to the final name. Sessions keep created folders, reserved
 * names and results until releaseTask or releaseTasks deletes leftover partials and private
 * message files.
 */
package cn.drasazo.android;

import a.Closeables;
import a.DocumentHandle;
import a.PartialFile;
import a.PathNames;
import a.ReceiveResult;
import a.ReceiveSession;
import a.RequestKey;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import c.EmptyMaps;
import c.EmptySets;
import c.Iterables;
import c.Lists;
import c.SetOps;
import c.Throws;

import com.adehehe.fling.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import s.StringOps;

/**
 * invoke, getReceived, releaseTask, releaseTasks and entriesForTask lock this instance;
 * openDestination, importStaged, commitPartial and the helpers take no lock of their own and run
 * under invoke's lock only when reached from it.
 */
public final class AndroidReceiveStorage {
  /**
   * Used for the content resolver, the cache directory, the settings preferences and localized
   * error strings.
   */
  public final Context context;
  // Receive sessions keyed by task and request
  public final LinkedHashMap sessions = new LinkedHashMap();
  // Open partial files keyed by their token
  public final LinkedHashMap partials = new LinkedHashMap();

  public AndroidReceiveStorage(Context context) {
    this.context = context;
  }

  public final synchronized String invoke(String payload) throws JSONException {
    String message;
    try {
      JSONObject range = new JSONObject(payload);
      // Every op, commit and abort included, must carry numeric task and request fields; if one is
      // missing, getLong throws and the caller gets an error object back.
      RequestKey request = new RequestKey(range.getLong("task"), range.getLong("request"));
      String path = range.getString("op");
      if (path != null) {
        switch (path) {
          case "commit": {
            String token = range.getString("token");
            // Commit finds the partial by token alone, so the request key built above is not
            // consulted here.
            return commitPartial(token).toString();
          }
          case "open": {
            String path2 = range.getString("path");
            String kind = range.getString("kind");
            return openDestination(request, path2, kind).toString();
          }
          case "abort": {
            // An unknown or already finished token is not an error; the reply is still an empty
            // object.
            PartialFile partial = (PartialFile) this.partials.remove(range.getString("token"));
            if (partial != null) {
              deletePartial(partial);
            }
            message = new JSONObject().toString();
            return message;
          }
          case "stagedImport": {
            String sourcePath = range.getString("path");
            String relative = range.getString("name");
            JSONObject receive = importStaged(request, sourcePath, relative);
            return receive.toString();
          }
          default:
            break;
        }
      }
      throw new IOException("Unsupported receive storage operation");
    } catch (Exception error) {
      // Every failure, checked or not, including the IllegalStateException from resolveRoot,
      // becomes {"error": ...} built from a localized template; a null message is passed as an
      // empty string.
      JSONObject error2 = new JSONObject();
      Context context = this.context;
      String message2 = error.getMessage();
      message = error2.put("error", context.getString(R.string.error_direct_receive_storage, message2 == null ? "" : message2)).toString();
    }
    return message;
  }

  /**
   * Unknown keys and sessions with no results give the shared empty map. The copy is taken under
   * the lock, so later puts from commitPartial or ensureDirectory do not show through it.
   */
  public final synchronized Map getReceived(long task, long request) {
    ReceiveSession session = (ReceiveSession) this.sessions.get(new RequestKey(task, request));
    Map results = session != null ? session.results : null;
    if (results == null) {
      return EmptyMaps.INSTANCE;
    }
    // Snapshot of the session's results
    switch (results.size()) {
      case 0:
        return EmptyMaps.INSTANCE;
      case 1: {
        Map.Entry entry = (Map.Entry) results.entrySet().iterator().next();
        return Collections.singletonMap(entry.getKey(), entry.getValue());
      }
      default:
        return new LinkedHashMap(results);
    }
  }

  public final synchronized void releaseTasks(long task) {
    Iterable forTask = this.sessions.keySet();
    // Matching keys are collected first because releaseTask removes entries from sessions, which
    // would break iteration over its live key set.
    ArrayList tasks = new ArrayList();
    for (Object element : forTask) {
      RequestKey key = (RequestKey) element;
      if (key.task == task) {
        tasks.add(element);
      }
    }
    Iterator keys = Lists.toList(tasks).iterator();
    while (keys.hasNext()) {
      RequestKey request = (RequestKey) keys.next();
      releaseTask(request.task, request.request);
    }
  }

  /**
   * Only this session's uncommitted partials and its private message files are deleted; documents
   * already committed or created as folders stay in the receive folder. The session's results and
   * name reservations are dropped with it.
   */
  public final synchronized void releaseTask(long task, long request) {
    ReceiveSession session = (ReceiveSession) this.sessions.remove(new RequestKey(task, request));
    if (session == null) {
      return;
    }
    LinkedHashMap partials = this.partials;
    LinkedHashMap result = new LinkedHashMap();
    Iterator entries = partials.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry element = (Map.Entry) entries.next();
      // Sessions are matched by identity, so only partials opened through this exact session
      // object are selected.
      if (((PartialFile) element.getValue()).session == session) {
        result.put(element.getKey(), element.getValue());
      }
    }
    Iterator tokens = Lists.toList(result.keySet()).iterator();
    while (tokens.hasNext()) {
      String token = (String) tokens.next();
      PartialFile partial = (PartialFile) this.partials.remove(token);
      if (partial != null) {
        // A failed delete is ignored so the remaining partials and the message files are still
        // cleaned up.
        try {
          deletePartial(partial);
        } catch (Throwable ignored) {
          // best-effort cleanup
        }
      }
    }
    // These are the private message files that commitPartial handed out; the result of each delete
    // is ignored.
    Iterator files = session.files.iterator();
    while (files.hasNext()) {
      ((File) files.next()).delete();
    }
    session.files.clear();
  }

  /**
   * Replies {"uri"} for a folder and {"token","fd"} otherwise. Checked exceptions leave through
   * sneakyThrow, and every created document is deleted again on the failure paths below.
   */
  public final JSONObject openDestination(RequestKey key, String sourcePath, String kind) throws IOException, JSONException {
    try {
      ArrayList segments = toSafeSegments(sourcePath);
      // Only these three kinds count as messages; any other kind, including an unknown one, takes
      // the document path.
      boolean isMessage = kind.equals("text") || kind.equals("clipboard-image") || kind.equals("image");
      boolean needsRoot = !isMessage;
      LinkedHashMap sessions = this.sessions;
      Object obj = sessions.get(key);
      // The session is created on the first open for a key and reused later, so the first kind
      // decides whether the root is resolved now. A session made without a root gets one later
      // from ensureDirectory.
      if (obj == null) {
        obj = resolveRoot(needsRoot);
        sessions.put(key, obj);
      }
      ReceiveSession session = (ReceiveSession) obj;
      // A folder request creates every segment, including the last one, and allocates no partial
      // or token.
      if (kind.equals("folder")) {
        DocumentHandle ensureDirectory = ensureDirectory(session, segments);
        JSONObject put = new JSONObject().put("uri", ensureDirectory.uri.toString());
        return put;
      }
      PartialFile partial;
      Context context = this.context;
      if (isMessage) {
        // Message payloads are staged in the private cache instead of the receive folder
        File dir = new File(context.getCacheDir(), "received-message-staging");
        if (!dir.isDirectory()) {
          if (!dir.mkdirs()) {
            throw new IOException("Could not create private message staging directory");
          }
        }
        File createTempFile = File.createTempFile("received-", ".part", dir);
        partial = new PartialFile(session, sourcePath, null, null, null, createTempFile, 28);
      } else {
        // Example: photos/a.jpg creates or reuses photos, then reserves a.jpg, or a numbered
        // variant if that name is taken, and separately reserves a free name for a.jpg.part.
        DocumentHandle parent = ensureDirectory(session, Lists.dropLast(segments));
        String baseName = uniqueName(session, parent, (String) Lists.last(segments));
        String partialName = uniqueName(session, parent, baseName.concat(".part"));
        Uri createdUri = DocumentsContract.createDocument(context.getContentResolver(), parent.uri, "application/octet-stream", partialName);
        if (createdUri == null) {
          throw new IOException("Could not create destination partial");
        }
        Cursor cursor;
        try {
          // The provider may store the document under a different name than requested, so the real
          // name and the flags are read back.
          cursor = context.getContentResolver().query(createdUri, new String[]{"flags", "_display_name"}, null, null, null);
          if (cursor == null) {
            throw new IOException("Could not inspect destination partial");
          }
        } catch (Exception e) {
          DocumentsContract.deleteDocument(context.getContentResolver(), createdUri);
          throw e;
        }
        Uri partUri;
        try {
          try {
            // 64 is Document.FLAG_SUPPORTS_RENAME
            if (!cursor.moveToFirst() || (cursor.getLong(0) & 64) == 0) {
              throw new IOException("Receive directory does not support in-place file renaming");
            }
            if (!Objects.equals(cursor.getString(1), partialName)) {
              // renameDocument may return a different URI, and that URI is used from here on.
              partUri = DocumentsContract.renameDocument(context.getContentResolver(), createdUri, partialName);
              if (partUri == null) {
                throw new IOException("Could not preserve the .part file name");
              }
            } else {
              partUri = createdUri;
            }
          } catch (Throwable cause) {
            Closeables.closeFinally(cursor, cause);
            throw cause;
          }
        } catch (Exception e) {
          DocumentsContract.deleteDocument(context.getContentResolver(), createdUri);
          throw e;
        }
        Cursor verifyCursor;
        try {
          cursor.close();
          verifyCursor = context.getContentResolver().query(partUri, new String[]{"_display_name"}, null, null, null);
          if (verifyCursor == null) {
            throw new IOException("Could not verify destination partial name");
          }
        } catch (Exception e) {
          // Cleanup now targets partUri, since after a rename the created URI may no longer be
          // valid.
          DocumentsContract.deleteDocument(context.getContentResolver(), partUri);
          throw e;
        }
        try {
          try {
            if (!verifyCursor.moveToFirst() || !Objects.equals(verifyCursor.getString(0), partialName)) {
              throw new IOException("Destination does not preserve .part names");
            }
          } catch (Throwable cause) {
            Closeables.closeFinally(verifyCursor, cause);
            throw cause;
          }
          verifyCursor.close();
        } catch (Exception e) {
          DocumentsContract.deleteDocument(context.getContentResolver(), partUri);
          throw e;
        }
        // The reserved base name is stored here so commitPartial knows the final name to rename
        // to.
        partial = new PartialFile(session, sourcePath, parent, partUri, baseName, null, 32);
      }
      // The token is registered before the descriptor is opened, so the failure path below can
      // remove it and delete the partial.
      String token = UUID.randomUUID().toString();
      this.partials.put(token, partial);
      try {
        // 805306368 is ParcelFileDescriptor.MODE_READ_WRITE
        ParcelFileDescriptor descriptor = partial.file != null ? ParcelFileDescriptor.open(partial.file, 805306368) : context.getContentResolver().openFileDescriptor(partial.uri, "w");
        if (descriptor == null) {
          throw new IOException("Could not open destination partial");
        }
        int fd;
        try {
          // detachFd hands the fd number to the caller, so the close that follows releases only
          // the wrapper and the caller must close the fd.
          fd = descriptor.detachFd();
        } catch (Throwable cause) {
          Closeables.closeFinally(descriptor, cause);
          throw cause;
        }
        descriptor.close();
        JSONObject put2 = new JSONObject().put("token", token).put("fd", fd);
        return put2;
      } catch (Exception e7) {
        this.partials.remove(token);
        deletePartial(partial);
        throw e7;
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  public final JSONObject importStaged(RequestKey key, String sourcePath, String relativePath) throws IOException, JSONException {
    try {
      File sourceFile = new File(sourcePath);
      if (!sourceFile.isFile()) {
        throw new IOException("Verified staged file is missing");
      }
      // The relative path is checked here, and the segment that Lists.elementOf returns is checked
      // again inside openDestination. Kind file forces the document path and a resolved root.
      JSONObject destination = openDestination(key, (String) Lists.elementOf(toSafeSegments(relativePath)), "file");
      String token = destination.getString("token");
      int descriptorFd = destination.getInt("fd");
      try {
        JSONObject commitPartial;
        try {
          FileInputStream stream;
          try {
            stream = new FileInputStream(sourceFile);
          } catch (IOException cause) {
            // The descriptor from openDestination is not adopted yet, so it is closed here.
            ParcelFileDescriptor.adoptFd(descriptorFd).close();
            throw cause;
          }
          try {
            // adoptFd takes ownership of the descriptor from openDestination, and closing the
            // output stream closes it.
            ParcelFileDescriptor adoptFd = ParcelFileDescriptor.adoptFd(descriptorFd);
            ParcelFileDescriptor.AutoCloseOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(adoptFd);
            try {
              Closeables.copyTo(stream, output, 131072);
              output.flush();
            } catch (Throwable cause) {
              Closeables.closeFinally(output, cause);
              throw cause;
            }
            output.close();
          } catch (Throwable cause) {
            Closeables.closeFinally(stream, cause);
            throw cause;
          }
          // Commit runs only after the output has been flushed and closed, so the rename never
          // exposes a partly written file.
          Closeables.closeFinally(stream, null);
          commitPartial = commitPartial(token);
        } catch (Exception e) {
          // On any copy or commit failure the token is removed and the .part document deleted, so
          // no partial survives.
          PartialFile remove = (PartialFile) this.partials.remove(token);
          if (remove != null) {
            deletePartial(remove);
          }
          throw e;
        }
        return commitPartial;
      } finally {
        // The session is always released. The ReceiveResult that commit recorded is dropped with
        // it, so getReceived for this key is empty afterwards, while the committed document stays.
        releaseTask(key.task, key.request);
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * On failure the token stays registered, so the caller can still abort and delete the partial.
   */
  public final JSONObject commitPartial(String token) throws IOException, JSONException {
    PartialFile partial = (PartialFile) this.partials.get(token);
    if (partial == null) {
      throw new IOException("Unknown destination partial");
    }
    ReceiveSession session = partial.session;
    File file = partial.file;
    if (file != null) {
      if (!file.isFile()) {
        throw new IOException("Private message payload is missing");
      }
      // Recording the file in session.files means releaseTask deletes it later. Private message
      // files produce no ReceiveResult.
      session.files.add(file);
      this.partials.remove(token);
      JSONObject put = new JSONObject().put("uri", file.getAbsolutePath());
      return put;
    }
    DocumentHandle parent = partial.parent;
    if (parent == null) {
      throw new IOException("Receive destination parent is missing");
    }
    Uri renameDocument = partial.uri;
    if (renameDocument == null) {
      throw new IOException("Receive destination partial is missing");
    }
    LinkedHashSet listNames = listNames(parent);
    String finalName = partial.name;
    if (!listNames.isEmpty()) {
      Iterator names = listNames.iterator();
      while (names.hasNext()) {
        String existing = (String) names.next();
        // The name was free when it was reserved at open time, but the folder may have gained an
        // entry since. Both sides are compared after PathNames.normalize, the form uniqueName
        // reserves.
        if (PathNames.normalize(existing).equals(PathNames.normalize(finalName))) {
          throw new IOException("Final receive file already exists");
        }
      }
    }
    Uri documentUri = DocumentsContract.renameDocument(this.context.getContentResolver(), renameDocument, finalName);
    if (documentUri != null) {
      Cursor cursor = this.context.getContentResolver().query(documentUri, new String[]{"_display_name"}, null, null, null);
      if (cursor == null) {
        throw new IOException("Could not verify renamed file");
      }
      try {
        // The provider must keep the exact final name; any change counts as a failure, and the
        // renamed document is kept.
        if (!cursor.moveToFirst() || !Objects.equals(cursor.getString(0), finalName)) {
          throw new IOException("Destination provider changed the final file name");
        }
      } catch (Throwable cause) {
        Closeables.closeFinally(cursor, cause);
        throw cause;
      }
      cursor.close();
      String uri = documentUri.toString();
      String uri2 = parent.uri.toString();
      ReceiveResult result = new ReceiveResult(uri, uri2, false, finalName);
      // Files are recorded under partial.path, the raw path the caller sent, with the flag false.
      // Folders are recorded by ensureDirectory under joined segment keys with the flag true.
      session.results.put(partial.path, result);
      this.partials.remove(token);
      JSONObject put2 = new JSONObject().put("uri", uri);
      return put2;
    }
    throw new IOException("Could not rename destination partial");
  }

  /**
   * Walks the segments from the session root, creating missing folders, and returns the last
   * handle. An empty list returns the root itself.
   */
  public final DocumentHandle ensureDirectory(ReceiveSession session, List segments) {
    try {
      DocumentHandle parent = session.root;
      Object current = parent;
      if (current == null) {
        // Only the root of the freshly resolved session is kept; that session object itself is
        // discarded.
        parent = resolveRoot(true).root;
        current = parent;
        if (current == null) {
          throw new IOException("Receive directory is unavailable");
        }
      }
      DocumentHandle existingRoot = session.root;
      LinkedHashMap cache = session.cache;
      // The root is stored once and cached under the empty key.
      if (existingRoot == null) {
        session.root = parent;
        cache.put("", current);
      }
      Iterator segmentIterator = segments.iterator();
      int index = 0;
      while (segmentIterator.hasNext()) {
        Object element = segmentIterator.next();
        int index2 = index + 1;
        // Guards the counter against int overflow; the index is otherwise never negative.
        if (index < 0) {
          Throws.throwIndexOverflow();
          throw null;
        }
        String segment = (String) element;
        // Cache key is the joined path up to and including this segment
        String key = Lists.joinToString(Lists.take(segments, index2), "/", null, null, null, 62);
        // Example: for [a, b] the keys are a and then a/b, so later files under a/ reuse the
        // cached handles.
        Object cachedDocument = cache.get(key);
        if (cachedDocument == null) {
          DocumentHandle directory = (DocumentHandle) current;
          // An existing folder with the same name is never reused; uniqueName picks a free
          // numbered name, so the session writes only into folders it created.
          String name = uniqueName(session, directory, segment);
          ContentResolver contentResolver = this.context.getContentResolver();
          Uri parentUri = directory.uri;
          Uri createdUri = DocumentsContract.createDocument(contentResolver, parentUri, "vnd.android.document/directory", name);
          if (createdUri == null) {
            throw new IOException("Could not create receive folder");
          }
          cachedDocument = new DocumentHandle(createdUri);
          Map results = session.results;
          String uri = createdUri.toString();
          String uri2 = parentUri.toString();
          results.put(key, new ReceiveResult(uri, uri2, true, name));
          cache.put(key, cachedDocument);
        }
        current = cachedDocument;
        index = index2;
      }
      return (DocumentHandle) current;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * With false it returns a session without a root. With true it builds the root from the saved
   * tree URI or fails.
   */
  public final ReceiveSession resolveRoot(boolean requiresDirectory) throws IOException {
    if (!requiresDirectory) {
      return new ReceiveSession(null);
    }
    Context context = this.context;
    SharedPreferences preferences = context.getSharedPreferences("fling_settings", 0);
    String uriString = preferences.getString("receive_tree_uri", null);
    String str = null;
    if (uriString != null) {
      // A blank stored value is treated the same as no value.
      String str2 = StringOps.isBlank(uriString) ? null : uriString;
      str = str2;
    }
    if (str != null) {
      Uri parse = Uri.parse(str);
      Closeables.requireTreeAccess(context, parse);
      // Turns the tree URI into the document URI of the tree's top directory, which is used as the
      // session root.
      Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(parse, DocumentsContract.getTreeDocumentId(parse));
      DocumentHandle handle = new DocumentHandle(buildDocumentUriUsingTree);
      return new ReceiveSession(handle);
    }
    String string = context.getString(R.string.receive_folder_permission_required);
    String string2 = string.toString();
    throw new IllegalStateException(string2);
  }

  /**
   * Tries PathNames.numbered(baseName, 0), then 1, and so on. It returns the first candidate whose
   * normalized form is neither in the folder nor reserved by any session, and reserves that form.
   */
  public final String uniqueName(ReceiveSession session, DocumentHandle parent, String baseName) throws IOException {
    String uri = parent.uri.toString();
    // Reservations are kept per parent, keyed by the parent URI string.
    Set reserved = (Set) session.names.get(uri);
    if (reserved == null) {
      reserved = new LinkedHashSet();
      session.names.put(uri, reserved);
    }
    Iterable listNames = listNames(parent);
    List emptyPathNames = PathNames.EMPTY;
    Collection arrayList = new ArrayList(Iterables.sizeOf(listNames));
    for (Object item : listNames) {
      String existing = (String) item;
      arrayList.add(PathNames.normalize(existing));
    }
    Set used = Lists.toSet((List) arrayList);
    Iterable allSessions = this.sessions.values();
    Collection arr = new ArrayList();
    // When called from openDestination the current session is already in sessions, so its own
    // names are gathered here as well as through reserved.
    for (Object element : allSessions) {
      ReceiveSession other = (ReceiveSession) element;
      Set set = (Set) other.names.get(uri);
      Set set2 = set == null ? EmptySets.INSTANCE : set;
      Iterator otherNames = set2.iterator();
      while (otherNames.hasNext()) {
        Object name = otherNames.next();
        arr.add(name);
      }
    }
    // Names present in the directory plus names reserved by any session
    Set used2 = SetOps.plus(SetOps.plus(used, (List) arr), reserved);
    int index = 0;
    while (true) {
      int index2 = index + 1;
      String candidate = PathNames.numbered(baseName, index);
      if (!used2.contains(PathNames.normalize(candidate))) {
        // Reservations last until the session is released, so two opens for the same name in one
        // folder get different names even before either document exists.
        reserved.add(PathNames.normalize(candidate));
        return candidate;
      }
      index = index2;
    }
  }

  /**
   * Returns display names exactly as the provider reports them; callers normalize them where
   * needed.
   */
  public final LinkedHashSet listNames(DocumentHandle parent) throws IOException {
    LinkedHashSet names = new LinkedHashSet();
    Uri treeUri = parent.uri;
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
    Cursor cursor = this.context.getContentResolver().query(childrenUri, new String[]{"_display_name"}, null, null, null);
    if (cursor == null) {
      throw new IOException("Could not list receive directory");
    }
    try {
      while (cursor.moveToNext()) {
        names.add(cursor.getString(0));
      }
    } catch (Throwable cause) {
      Closeables.closeFinally(cursor, cause);
      throw cause;
    }
    cursor.close();
    return names;
  }

  /**
   * Merges the results of every session of the task. A later session overwrites an earlier entry
   * with the same key, in the insertion order of sessions.
   */
  public final synchronized LinkedHashMap entriesForTask(long task) {
    LinkedHashMap result = new LinkedHashMap();
    LinkedHashMap sessions = this.sessions;
    LinkedHashMap forTask = new LinkedHashMap();
    Iterator entries = sessions.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry) entries.next();
      if (((RequestKey) entry.getKey()).task == task) {
        forTask.put(entry.getKey(), entry.getValue());
      }
    }
    Iterator values = forTask.values().iterator();
    while (values.hasNext()) {
      ReceiveSession element = (ReceiveSession) values.next();
      Set resultEntries = element.results.entrySet();
      for (Object item : resultEntries) {
        Map.Entry entry = (Map.Entry) item;
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * A file partial is deleted and the result ignored. A document partial is deleted through the
   * provider, which may throw; a partial with neither does nothing.
   */
  public final void deletePartial(PartialFile partial) throws FileNotFoundException {
    File file = partial.file;
    if (file != null) {
      file.delete();
      return;
    }
    Uri uri = partial.uri;
    if (uri != null) {
      DocumentsContract.deleteDocument(this.context.getContentResolver(), uri);
    }
  }

  /**
   * Splits on slash and rejects an empty result or any segment that is blank, is . or .., or
   * contains a backslash, NUL or colon.
   */
  public static ArrayList toSafeSegments(String path) throws IOException {
    List parts = StringOps.split(path, new char[]{'/'}, 0, 6);
    if (!parts.isEmpty() && !parts.isEmpty()) {
      Iterator partIterator = parts.iterator();
      while (partIterator.hasNext()) {
        String part = (String) partIterator.next();
        if (StringOps.isBlank(part) || part.equals(".") || part.equals("..") || StringOps.contains(part, '\\') || StringOps.contains(part, '\0') || StringOps.contains(part, ':')) {
          throw new IOException("Unsafe receive path");
        }
      }
      ArrayList arrayList = new ArrayList(Iterables.sizeOf(parts));
      Iterator names = parts.iterator();
      while (names.hasNext()) {
        String part = (String) names.next();
        // Each accepted segment is passed through PathNames.numbered(part, 0), the same call
        // uniqueName uses for its first candidate.
        arrayList.add(PathNames.numbered(part, 0));
      }
      return arrayList;
    }
    throw new IOException("Unsafe receive path");
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call sites, so the original exception is rethrown
    // unwrapped, and callers can write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
