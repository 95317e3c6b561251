/*
 * Part of the server stand-in (see StubServer): it stands in for the app's own backend at
 * api.reader-app.example. Loads its catalog data file (stubs/catalog.xml) and packs the book
 * folders of stubs/books/ into the titles' zips.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The catalog data file and the books, read once when the server starts. */
final class Catalog {

    final String appKey;
    final int notPurchased;
    final int purchased;
    final int comingSoon;
    final String shelfId;
    final String shelfName;
    final LinkedHashMap<String, String> settings = new LinkedHashMap<>();
    final List<Banner> banners = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    final Map<String, Image> images = new HashMap<>();
    final List<UserSeed> users = new ArrayList<>();
    final LinkedHashMap<String, Title> titles = new LinkedHashMap<>();
    /** Folder of the files that are downloaded through signed URLs (stubs/media). */
    final File mediaDir;

    static final class Banner {
        String id, type, backgroundImage, foregroundImage, background, promotionUrl;
    }

    static final class Group {
        String id, name;
        List<String> titleIds;
    }

    static final class Image {
        int width, height;
        String top, bottom;
    }

    static final class UserSeed {
        String id, email, password, displayName;
        Set<String> owns;
        /** Titles already in the user's library when the server starts. */
        List<String> saved;
    }

    static final class CommentSeed {
        String id, userId, instanceId, context, text;
        long time;
    }

    static final class Title {
        String id, name, author, version, availability, price, listPrice, subscribedPrice, priceExpiry,
                productId, coverTop, coverBottom, shareText, shareUrl, description, coverChecksum, shelfId, shelfName;
        int titleType, downloads;
        long modified;
        List<String> tags;
        Book book;
        Set<String> likedBy, lovedBy;
        Map<String, Integer> ratings = new LinkedHashMap<>();
        List<CommentSeed> comments = new ArrayList<>();
    }

    /** A book folder packed into its full zip (app.xml) and, when it has sampleapp.xml, its sample zip. */
    static final class Book {
        String name;
        byte[] fullZip, sampleZip;
        String fullChecksum, sampleChecksum;
    }

    private Catalog(Element root, File stubsDir) throws IOException {
        appKey = root.getAttribute("appKey");
        Element states = first(root, "purchaseStates");
        notPurchased = Integer.parseInt(states.getAttribute("notPurchased"));
        purchased = Integer.parseInt(states.getAttribute("purchased"));
        comingSoon = Integer.parseInt(states.getAttribute("comingSoon"));
        mediaDir = new File(stubsDir, "media");

        Element shelf = first(root, "shelf");
        shelfId = shelf.getAttribute("id");
        shelfName = shelf.getAttribute("name");
        for (Element setting : children(first(shelf, "settings"), "setting")) {
            settings.put(setting.getAttribute("name"), setting.getAttribute("value"));
        }
        for (Element element : children(first(shelf, "banners"), "banner")) {
            Banner banner = new Banner();
            banner.id = element.getAttribute("id");
            banner.type = element.getAttribute("type");
            banner.backgroundImage = element.getAttribute("backgroundImage");
            banner.foregroundImage = element.getAttribute("foregroundImage");
            banner.background = element.getAttribute("background");
            banner.promotionUrl = element.getAttribute("promotionUrl");
            banners.add(banner);
        }
        for (Element element : children(first(shelf, "groups"), "group")) {
            Group group = new Group();
            group.id = element.getAttribute("id");
            group.name = element.getAttribute("name");
            group.titleIds = split(element.getAttribute("titles"));
            groups.add(group);
        }
        for (Element element : children(first(root, "images"), "image")) {
            Image image = new Image();
            image.width = Integer.parseInt(element.getAttribute("width"));
            image.height = Integer.parseInt(element.getAttribute("height"));
            image.top = element.getAttribute("top");
            image.bottom = element.getAttribute("bottom");
            images.put(element.getAttribute("name"), image);
        }
        for (Element element : children(first(root, "users"), "user")) {
            UserSeed user = new UserSeed();
            user.id = element.getAttribute("id");
            user.email = element.getAttribute("email");
            user.password = element.getAttribute("password");
            user.displayName = element.getAttribute("displayName");
            user.owns = new LinkedHashSet<>(split(element.getAttribute("owns")));
            user.saved = split(element.getAttribute("saved"));
            users.add(user);
        }
        Map<String, Book> books = new HashMap<>();
        for (Element element : children(first(root, "titles"), "title")) {
            Title title = new Title();
            title.id = element.getAttribute("id");
            title.name = element.getAttribute("name");
            title.author = element.getAttribute("author");
            title.shelfId = element.hasAttribute("shelf") ? element.getAttribute("shelf") : shelfId;
            title.shelfName = element.hasAttribute("shelfName") ? element.getAttribute("shelfName") : shelfName;
            title.version = element.getAttribute("version");
            title.availability = element.getAttribute("availability");
            title.price = element.getAttribute("price");
            title.listPrice = element.getAttribute("listPrice");
            title.subscribedPrice = element.getAttribute("subscribedPrice");
            title.priceExpiry = element.getAttribute("priceExpiry");
            title.titleType = Integer.parseInt(element.getAttribute("titleType"));
            title.productId = element.getAttribute("productId");
            String[] cover = element.getAttribute("cover").split(",");
            title.coverTop = cover[0].trim();
            title.coverBottom = cover[1].trim();
            title.coverChecksum = md5(Png.draw(Backend.COVER_WIDTH, Backend.COVER_HEIGHT, title.coverTop,
                    title.coverBottom));
            title.modified = Instant.parse(element.getAttribute("modified")).toEpochMilli();
            title.downloads = Integer.parseInt(element.getAttribute("downloads"));
            title.tags = split(element.getAttribute("tags"));
            title.shareText = element.getAttribute("shareText");
            title.shareUrl = element.getAttribute("shareUrl");
            title.description = text(element, "description");
            title.likedBy = new LinkedHashSet<>(split(text(element, "likedBy")));
            title.lovedBy = new LinkedHashSet<>(split(text(element, "lovedBy")));
            for (Element rating : children(element, "rating")) {
                title.ratings.put(rating.getAttribute("user"), Integer.parseInt(rating.getAttribute("stars")));
            }
            for (Element comment : children(element, "comment")) {
                CommentSeed seed = new CommentSeed();
                seed.id = comment.getAttribute("id");
                seed.userId = comment.getAttribute("user");
                seed.instanceId = comment.getAttribute("instanceId");
                seed.context = comment.getAttribute("context");
                seed.time = Instant.parse(comment.getAttribute("time")).toEpochMilli();
                seed.text = comment.getTextContent().trim();
                title.comments.add(seed);
            }
            String bookName = element.getAttribute("book");
            if (!bookName.isEmpty()) {
                if (!books.containsKey(bookName)) {
                    books.put(bookName, pack(new File(new File(stubsDir, "books"), bookName)));
                }
                title.book = books.get(bookName);
            }
            titles.put(title.id, title);
        }
    }

    /** Reads stubsDir/catalog.xml and packs the books it names. */
    static Catalog load(File stubsDir) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(new File(stubsDir, "catalog.xml"));
            return new Catalog(document.getDocumentElement(), stubsDir);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stubs/catalog.xml can't be read: " + e, e);
        }
    }

    /**
     * Packs a book folder: the full zip holds app.xml and every file of the folder that app.xml names,
     * the sample zip sampleapp.xml and the files it names. Entries are sorted and stored with a fixed
     * time, so the same folder always gives the same bytes and the same checksum.
     */
    static Book pack(File dir) throws IOException {
        if (!new File(dir, "app.xml").isFile()) {
            throw new IOException("The book folder " + dir + " has no app.xml");
        }
        List<String> files = new ArrayList<>();
        list(dir, "", files);
        Book book = new Book();
        book.name = dir.getName();
        book.fullZip = zip(dir, referenced(dir, "app.xml", files));
        book.fullChecksum = md5(book.fullZip);
        if (new File(dir, "sampleapp.xml").isFile()) {
            book.sampleZip = zip(dir, referenced(dir, "sampleapp.xml", files));
            book.sampleChecksum = md5(book.sampleZip);
        }
        return book;
    }

    private static List<String> referenced(File dir, String xmlName, List<String> files) throws IOException {
        String xml = new String(Files.readAllBytes(new File(dir, xmlName).toPath()), StandardCharsets.UTF_8);
        List<String> entries = new ArrayList<>();
        entries.add(xmlName);
        for (String file : files) {
            if (!file.equals("app.xml") && !file.equals("sampleapp.xml") && xml.contains(file)) {
                entries.add(file);
            }
        }
        return entries;
    }

    private static void list(File dir, String prefix, List<String> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                list(child, prefix + child.getName() + "/", files);
            } else {
                files.add(prefix + child.getName());
            }
        }
    }

    private static byte[] zip(File dir, List<String> paths) throws IOException {
        Collections.sort(paths);
        long time = new GregorianCalendar(2020, 0, 1).getTimeInMillis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.setMethod(ZipOutputStream.STORED);
        Set<String> folders = new HashSet<>();
        for (String path : paths) {
            for (int slash = path.indexOf('/'); slash > 0; slash = path.indexOf('/', slash + 1)) {
                String folder = path.substring(0, slash + 1);
                if (folders.add(folder)) {
                    putEntry(zip, folder, new byte[0], time);
                }
            }
            putEntry(zip, path, Files.readAllBytes(new File(dir, path).toPath()), time);
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] data, long time) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(time);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Values separated by commas or spaces. */
    static List<String> split(String values) {
        List<String> list = new ArrayList<>();
        for (String value : values.split("[,\\s]+")) {
            if (!value.isEmpty()) {
                list.add(value);
            }
        }
        return list;
    }

    private static Element first(Element parent, String name) {
        List<Element> found = children(parent, name);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("stubs/catalog.xml: <" + parent.getTagName() + "> has no <" + name + ">");
        }
        return found.get(0);
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }
}
