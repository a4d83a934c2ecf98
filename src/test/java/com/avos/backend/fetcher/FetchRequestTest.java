/*
 * Checks how fetch requests become queue items. A URL item is queued by its lowercased scheme and
 * host, or by its resolved IP address when byIP is set. Malformed, relative, non-http and
 * unresolvable URLs are rejected. JSON commands of six kinds become CommandFetchItems in the
 * COMMANDS queue, each with a fixed text form.
 */
package com.avos.backend.fetcher;

import com.avos.backend.fetcher.json.ContentFetcherCommand;

import org.junit.Assert;
import org.junit.Test;

public class FetchRequestTest {

    /* A caller's fetch request, as the fetcher subclasses FetchItem. */
    static class PageFetchItem extends FetchItem {
        PageFetchItem(String url, boolean byIP) throws FetchRequestRejectionException {
            super(url, byIP);
        }
    }

    @Test
    public void queueIdIsSchemeAndLowerCasedHostOrIp() throws Exception {
        // The queue id drops the port, path and query and lowercases scheme and host, while the
        // path keeps its case.
        PageFetchItem byHost = new PageFetchItem("HTTP://WWW.Example.COM/a/b?c=1", false);
        Assert.assertEquals("http://www.example.com", byHost.getQueueID());
        Assert.assertEquals("/a/b", byHost.getFetchURI().getPath());
        Assert.assertEquals("http://127.0.0.1", new PageFetchItem("http://localhost:8080/x", true).getQueueID());
    }

    @Test
    public void badUrlsAreRejected() {
        // These cases cover a space in the host, a missing scheme and a non-http scheme, each
        // refused without any lookup.
        for (String url : new String[] { "http://bad host/", "www.example.com/page", "mailto:someone@example.com" }) {
            assertRejected(url, false);
        }
        // A host under .invalid never resolves, so it is refused only when an IP lookup is asked
        // for.
        assertRejected("http://no-such-host.invalid/page", true);
    }

    /**
     * Only FetchRequestRejectionException counts as a pass; any other exception escapes and fails
     * the test.
     */
    private static void assertRejected(String url, boolean byIP) {
        try {
            new PageFetchItem(url, byIP);
            Assert.fail("accepted " + url);
        } catch (FetchRequestRejectionException expected) {
        }
    }

    @Test
    public void commandsAreParsedAndDescribed() {
        // Each case pairs the JSON, whose single top-level key names the command kind, with the
        // expected toString; the crop box prints as x,y,w,h.
        String[][] cases = {
            { "{\"crop_command\":{\"user_id\":\"7\",\"image_url\":\"http://i/x.jpg\",\"s3_target_bucket\":\"b\",\"s3_target_key\":\"k\",\"crop\":{\"x\":1,\"y\":2,\"w\":3,\"h\":4}}}",
              "CropCommand: (user 7) 'http://i/x.jpg' -> 'b k' [1,2,3,4]" },
            { "{\"thumbnail_command\":{\"image_url\":\"http://i/t.png\"}}", "ThumbnailCommand: http://i/t.png" },
            { "{\"screenshot_command\":{\"url\":\"http://s\"}}", "ScreenshotCommand: http://s" },
            { "{\"stackCovershot_command\":{\"url\":\"http://st\"}}", "StackCovershotCommand: http://st" },
            { "{\"extraction_command\":{\"url\":\"http://e\"}}", "ExtractionCommand: http://e" },
            { "{\"save_content_command\":{\"url\":\"http://c\",\"jsonContent\":\"{}\"}}", "SaveContentCommand: http://c {}" },
        };
        for (String[] c : cases) {
            Assert.assertTrue(ContentFetcherCommand.isCommand(c[0]));
            CommandFetchItem item = new CommandFetchItem(c[0]);
            Assert.assertEquals("COMMANDS", item.getQueueID());
            Assert.assertEquals(c[1], item.getCommand().toString());
        }
        Assert.assertFalse(ContentFetcherCommand.isCommand("http://www.example.com/"));
    }

    @Test(expected = RuntimeException.class)
    public void commandOfNoKindThrows() {
        // toString is called too, so the test passes whether the unknown kind fails during parsing
        // or when the command is described.
        ContentFetcherCommand.parseCommand("{\"other\":1}").toString();
    }
}
