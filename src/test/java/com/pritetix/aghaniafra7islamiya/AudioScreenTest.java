/*
 * Robolectric tests that run once for each screen name given by screens(). Before each test,
 * serve() makes a fresh Host and a TestServer on that screen's port, serving a two-episode feed
 * and two media files. Each test starts the screen from the launcher and drives it with the
 * helpers, which pump the host and advance the main looper after every action. That way services,
 * timers and callbacks have run before any assertion. Results are read from the player, views,
 * toasts, dialogs, shared preferences, files and recorded broadcasts. stop() waits for the
 * playlist manager before shutting down the server.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritetix.aghaniafra7islamiya.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each job of the audio screens, run on each screen as a user would: from the launcher, through
 * the screen's views, menus and dialogs, with the host's services behind it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The name pattern puts the screen name into each test's name; each row is the single
     * constructor argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio93052"}, {"Audio93053"}, {"Audio93054"}, {"Audio93056"}, {"Audio93057"}, {"Audio93058"}, {"Audio93059"}, {"Audio93060"}, {"Audio93062"}});
    }

    /**
     * The screen name, such as Audio93052; it also names resources, preference files and saved
     * files.
     */
    final String screen;
    final int port;
    /**
     * Made fresh before each test; the helpers reach the player and the services through it.
     */
    Host host;
    TestServer server;
    ActivityController<? extends Activity> controller;
    /**
     * The screen in use. It is reassigned after every recreate, because a recreate makes a new
     * activity.
     */
    Activity activity;

    public AudioScreenTest(String screen) {
        this.screen = screen;
        // The last two characters pick the port: Audio93052 gives 8000 + 52 = 8052, so the nine
        // screens get nine different ports.
        this.port = 8000 + Integer.parseInt(screen.substring(screen.length() - 2));
    }

    @Before
    public void serve() throws Exception {
        host = new Host();
        server = new TestServer(port);
        // Every test starts with a two-episode feed; tests that need a different feed serve it
        // before opening.
        server.serve("/feed.xml", "application/rss+xml", feed("Episode One", "Episode Two"));
        // remote.mp3 is the RemoteFile row's track, and episode1.mp3 is the file every feed
        // episode points at.
        server.serveMedia("/media/remote.mp3", "remote.mp3");
        server.serveMedia("/media/episode1.mp3", "episode1.mp3");
    }

    /** Lets the playlist manager finish what it is doing before the next test. */
    @After
    public void stop() throws Exception {
        if (activity != null) {
            // Waits while STATUS reads LOADING, EXPANDING or SAVING. An unset status reads "" and
            // counts as idle. Tests that never opened a screen skip the wait.
            host.waitFor(() -> Arrays.asList("LOADING", "EXPANDING", "SAVING").indexOf(activity.getSharedPreferences(
                    "com.pritetix.aghaniafra7islamiya." + screen + ".PlaylistManager", 0).getString("STATUS", "")) < 0);
        }
        server.stop();
    }

    String feed(String... titles) {
        // Each title becomes one item with the description "About <title>" and an enclosure at
        // this port's episode1.mp3, so every episode plays the same file.
        StringBuilder items = new StringBuilder();
        for (String title : titles)
            items.append("<item><title>").append(title).append("</title><description>About ").append(title)
                    .append("</description><enclosure url=\"http://localhost:").append(port)
                    .append("/media/episode1.mp3\" type=\"audio/mpeg\"/></item>");
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title><description>Episodes</description>"
                + items + "</channel></rss>";
    }

    String[] array(String name) {
        // Reads the screen's own array, named <screen>_track_<name>. The arrays used are titles,
        // types, files and descriptions, all kept in row order.
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_" + name, "array", activity.getPackageName()));
    }

    /** Taps the screen's entry on the launcher and waits until its rows are shown. */
    void open() throws Exception {
        start();
        // The adapter may not be set yet, so it is checked before its count.
        host.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0);
        // A layout pass makes the rows exist for row().
        layout();
    }

    /** Taps the screen's entry on the launcher. */
    void start() throws Exception {
        Activity dashboard = LauncherTest.launch();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        // The launcher's position to click is the index of the screen's class name in
        // dashboard_classes.
        int entry = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf("com.pritetix.aghaniafra7islamiya." + screen);
        list.performItemClick(list.getChildAt(entry), entry, entry);
        // The launcher only records the start. The screen is built from that intent, so it
        // receives the same extras.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        shadowOf(dashboard).getNextStartedActivityForResult();
        // setup runs create through resume, so the screen is fully shown before the first wait.
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        activity = controller.get();
    }

    /** Leaves the screen as Back does. */
    void close() {
        controller.pause().stop().destroy();
        host.pump();
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Lets the main thread run for a while, as the clock goes on. */
    void idle(int millis) {
        host.pump();
        // Advancing the looper's clock runs delayed main-thread work, such as track ends and the
        // blinking time. Pumping on both sides lets host work run whether it was posted before the
        // advance or by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    void layout() {
        // Fifty simulated milliseconds let the posted layout and view updates run after each
        // action.
        idle(50);
    }

    View row(int position) {
        // Scrolling first makes sure the row has a view; findViewByPosition gives null for a
        // position that is not laid out.
        recycler().scrollToPosition(position);
        layout();
        return recycler().getLayoutManager().findViewByPosition(position);
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.list_item_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void tap(int position) {
        // Clicking a row plays its track.
        row(position).performClick();
        layout();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        layout();
    }

    void menu(int id) {
        // clickMenuItem sends the item to the activity's options-item handler, as a tap on the
        // toolbar would.
        shadowOf(activity).clickMenuItem(id);
        layout();
    }

    /** The options menu as it is when opened. */
    Menu optionsMenu() {
        // Invalidating runs the prepare step again, so checked items reflect the current modes.
        activity.invalidateOptionsMenu();
        layout();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and gives the entries of its context menu. */
    List<String> contextMenu(int position) {
        row(position).performLongClick();
        layout();
        // The long press shows the row's menu as a list dialog.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            entries.add(items.getAdapter().getItem(i).toString());
        // Dismissed so that the next dialog looked up as the latest is a new one.
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void pick(int position, int entry) {
        // Entries vary with the row and its state; for example, a downloading row offers cancel
        // download. The index is therefore found by label first.
        List<String> entries = contextMenu(position);
        // The first menu was dismissed, so the row is long-pressed again to pick from a live menu.
        row(position).performLongClick();
        layout();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = entries.indexOf(activity.getString(entry));
        assertTrue(activity.getString(entry) + " in " + entries, index >= 0);
        // No view is passed; the list needs only the position.
        items.performItemClick(null, index, index);
        layout();
    }

    AudioService player() {
        return host.player();
    }

    int playingIndex() {
        return player().getPlaylist().currentIndex();
    }

    @Test
    public void opensFromTheLauncherListsItsPlaylistAndGoesUpToIt() throws Exception {
        open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())),
                toolbar.getTitle().toString());
        String[] titles = array("titles");
        // The arrays' own tracks, then the feed's episodes in place of the feed entry.
        assertEquals(titles.length - 1 + 2, recycler().getAdapter().getItemCount());
        for (int i = 0; i < titles.length - 1; i++)
            assertEquals(titles[i], rowTitle(i));
        // The first episode sits where the feed entry's title would be.
        assertEquals("Episode One", rowTitle(titles.length - 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertNotNull(activity.findViewById(R.id.seekbar));
        Menu menu = toolbar.getMenu();
        for (int id : new int[]{R.id.share, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track})
            assertNotNull(menu.findItem(id));
        // Row 0's menu has five entries and no download entries.
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info), activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound), activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share)), contextMenu(0));
        menu(android.R.id.home);
        // Up starts the launcher and finishes the screen.
        assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheTimeAdvances() throws Exception {
        open();
        tap(1);
        assertEquals(PlaybackState.Playing, player().getState());
        assertEquals(1, playingIndex());
        assertEquals(array("titles")[1], text(R.id.track_title));
        // The host's tracks show a total of 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        idle(1500);
        // 1500 ms of playback shows as 0:01, since partial seconds are dropped.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // Only the playing row is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    /** The visibilities of the elapsed time over two seconds. */
    List<Integer> timeVisibility() {
        // Four samples taken half a second apart; a blinking time shows both VISIBLE and INVISIBLE
        // among them.
        View time = activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
        }
        return seen;
    }

    @Test
    public void pausedTimeBlinksAlsoAfterReopeningUntilPlayOrStop() throws Exception {
        open();
        tap(0);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, player().getState());
        assertTrue(timeVisibility().containsAll(Arrays.asList(View.VISIBLE, View.INVISIBLE)));
        // Leaving and coming back must not stop the blinking while paused.
        close();
        open();
        assertTrue(timeVisibility().containsAll(Arrays.asList(View.VISIBLE, View.INVISIBLE)));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, player().getState());
        assertFalse(timeVisibility().contains(View.INVISIBLE));
        click(R.id.pause);
        // Stopping from pause also ends the blinking.
        click(R.id.stop);
        assertFalse(timeVisibility().contains(View.INVISIBLE));
    }

    @Test
    public void stopsFromTheButtonAndFromTheMenu() throws Exception {
        open();
        tap(0);
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
        // Stopping clears the title and brings back the play button.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(0);
        // The toolbar's stop item has the same effect as the button.
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
    }

    @Test
    public void previousNextAndTheEndOfATrackFollowTheRepeatMode() throws Exception {
        open();
        tap(0);
        // Next and previous each move the playing index one row.
        click(R.id.next);
        assertEquals(1, playingIndex());
        click(R.id.prev);
        assertEquals(0, playingIndex());
        // Waiting a little past a track's length lets the track end on its own.
        idle(Host.TRACK_MS + 100);
        assertEquals("repeat off: the next one", 1, playingIndex());
        // Each click on the repeat indicator steps from off to one track, to all tracks, and back
        // to off.
        click(R.id.indicator_repeat);
        idle(Host.TRACK_MS + 100);
        assertEquals("repeat one: the same one", 1, playingIndex());
        assertEquals(PlaybackState.Playing, player().getState());
        click(R.id.indicator_repeat);
        int last = recycler().getAdapter().getItemCount() - 1;
        // With repeat all, the end of the last row wraps to row 0.
        tap(last);
        idle(Host.TRACK_MS + 100);
        assertEquals("repeat all: the first after the last", 0, playingIndex());
        click(R.id.indicator_repeat);
        tap(last);
        idle(Host.TRACK_MS + 100);
        assertEquals("repeat off: stop after the last", PlaybackState.Stopped, player().getState());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        open();
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(2000);
        // setProgress alone doesn't report a user change, so the listener is called with fromUser
        // set to true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        layout();
        assertTrue(player().getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    private String shuffleMode() {
        // Both modes live in a single preference file whose name doesn't vary by screen, under the
        // keys PLAYLIST_MODE and REPEAT_MODE.
        return activity.getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    }

    private String repeatMode() {
        return activity.getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
    }

    @Test
    public void shuffleAndRepeatModesAreSetKeptAndShown() throws Exception {
        open();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The filter with shuffle off, kept to compare against after each change.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", shuffleMode());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        // The options menu's radio items follow the indicator.
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", shuffleMode());
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The one-track mode shows its own icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", repeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", repeatMode());
        // Leaves repeat one and shuffle on, then reopens the screen to check that both were kept.
        menu(R.id.shuffle_mode_on);

        close();
        open();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        open();
        tap(0);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + array("titles")[0], share.getStringExtra(Intent.EXTRA_TEXT));
        int stream = Arrays.asList(array("types")).indexOf("LiveStream");
        pick(stream, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        // A row's share adds its address, the files entry, after the title.
        assertEquals("Listening to " + array("titles")[stream] + " " + array("files")[stream], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingWithNothingPlayingOrChosenNamesTheApp() throws Exception {
        open();
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // With nothing playing or picked, listening_to is filled in with the app name.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedWhilePlayingShowsThePlayersState() throws Exception {
        open();
        tap(1);
        close();
        open();
        // Playback continued in the player while the screen was closed, and the reopened screen
        // shows it.
        assertEquals(PlaybackState.Playing, player().getState());
        assertEquals(array("titles")[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    int indexOf(String type) {
        // The first row of that type in the types array, or -1 if there is none.
        return Arrays.asList(array("types")).indexOf(type);
    }

    /** Waits for the track info dialog and gives the texts it shows, "-" for a hidden one. */
    List<String> trackInfo() throws Exception {
        // The progress dialog comes first and has no title_text, so the wait is for a showing
        // dialog that has it. Fields are read in this order: title, artist, album, year, station
        // status, description.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> fields = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = (TextView) dialog.findViewById(id);
            fields.add(field.getVisibility() == View.VISIBLE ? field.getText().toString() : "-");
        }
        return fields;
    }

    /** The description a file's track info shows; Audio93054 shows the file's comment tag, which these files have not. */
    String fileDescription(int position) {
        return "Audio93054".equals(screen) ? "-" : array("descriptions")[position];
    }

    @Test
    public void trackInfoOfAnAssetComesFromItsTags() throws Exception {
        open();
        pick(0, R.string.audio_context_menu_track_info);
        // Files show their tags and hide the station status.
        assertEquals(Arrays.asList(array("titles")[0], "The Choir", "Joyful Days", "2015", "-", fileDescription(0)), trackInfo());
    }

    @Test
    public void trackInfoOfARemoteFileComesFromItsTags() throws Exception {
        open();
        int remote = indexOf("RemoteFile");
        pick(remote, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList(array("titles")[remote], "Street Band", "Processions", "2018", "-", fileDescription(remote)), trackInfo());
        // One request to the file shows that the tags come from a single fetch.
        assertEquals(1, server.count("/media/remote.mp3"));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatus() throws Exception {
        open();
        int stream = indexOf("LiveStream");
        // The status line's fields, in order: listeners 3, online 1, peak 10, max 100, unique 5,
        // bitrate 128, song title.
        server.serve("/7.html", "text/html", "<html><body>3,1,10,100,5,128,Song of the Hour</body></html>");
        pick(stream, R.string.audio_context_menu_track_info);
        List<String> info = trackInfo();
        String lineBreak = System.getProperty("line.separator");
        // The title field shows the row title, a blank line, then the song that is playing.
        assertEquals(array("titles")[stream] + lineBreak + lineBreak + "Song of the Hour", info.get(0));
        assertEquals("Stream is online" + lineBreak + "Listeners: 3 (5 unique)" + lineBreak + "Peak listeners: 10" + lineBreak
                + "Maximum listeners: 100" + lineBreak + "Bitrate: 128 kbps", info.get(4));
        ShadowDialog.getLatestDialog().dismiss();
        pick(stream, R.string.audio_context_menu_track_info);
        // A second look asks the station again, hence two requests, and shows the same texts.
        assertEquals(info, trackInfo());
        assertEquals(2, server.count("/7.html"));
    }

    @Test
    public void aStationThatGivesNoStatusIsReportedAndNotAskedAgain() throws Exception {
        open();
        int stream = indexOf("LiveStream");
        // The body doesn't have seven comma-separated fields, so the result is not valid.
        server.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");
        pick(stream, R.string.audio_context_menu_track_info);
        List<String> info = trackInfo();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(array("titles")[stream], info.get(0));
        assertEquals("-", info.get(4));
        ShadowDialog.getLatestDialog().dismiss();
        server.stop();
        pick(stream, R.string.audio_context_menu_track_info);
        // With the server stopped, the same dialog comes back and the count stays at one, so the
        // failed result is reused.
        assertEquals(info, trackInfo());
        assertEquals(1, server.count("/7.html"));
    }

    @Test
    public void trackInfoComesBackAfterRotation() throws Exception {
        open();
        pick(0, R.string.audio_context_menu_track_info);
        List<String> info = trackInfo();
        // recreate makes a new activity, and the info dialog must come back with the same texts.
        controller.recreate();
        activity = controller.get();
        layout();
        assertEquals(info, trackInfo());
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationOrAlarmSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // The expected bytes are row 1's asset file in the screen's assets folder.
        byte[] track = Files.readAllBytes(Paths.get("src/main/assets", screen, array("files")[1]));
        int[][] kinds = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int i = 0; i < kinds.length; i++) {
            final int type = kinds[i][1];
            pick(1, kinds[i][0]);
            // The service works on its own thread, so the new default is waited for before it is
            // read.
            host.waitFor(() -> defaultSound(type) != null);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            // Reads the stored copy back through the default's uri, byte by byte.
            try (InputStream in = activity.getContentResolver().openInputStream(defaultSound(type))) {
                for (int b; (b = in.read()) != -1; )
                    saved.write(b);
            }
            assertTrue(Arrays.equals(track, saved.toByteArray()));
        }
    }

    @Test
    public void declinedPermissionsLeaveTheSoundsAlone() throws Exception {
        open();
        // Refuses the write-settings operation, so the screen must ask for it.
        shadowOf((android.app.AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the question starts no settings screen.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        layout();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        pick(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layout();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Agreeing opens the system's write-settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf((android.app.AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // Allowing the operation and then returning OK moves on to the storage permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        layout();
        // The storage permission is asked for next, and refused.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(500);
        // With storage refused, no default ringtone is set.
        assertEquals(null, defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamCantBeASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(indexOf("LiveStream"), R.string.audio_context_menu_alarm_sound);
        // A live stream is refused at once, with a toast that names the kind of sound.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(null, defaultSound(RingtoneManager.TYPE_ALARM));
    }

    String playlistStatus() {
        return activity.getSharedPreferences("com.pritetix.aghaniafra7islamiya." + screen + ".PlaylistManager", 0).getString("STATUS", "");
    }

    @Test
    public void theFeedIsExpandedOnceAndTheSavedPlaylistIsUsedWithinADay() throws Exception {
        open();
        // SAVED means the expanded playlist has been written to <screen>_playlist.json.
        host.waitFor(() -> "SAVED".equals(playlistStatus()));
        assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").exists());
        assertEquals(1, server.count("/feed.xml"));
        close();
        open();
        // Reopening shows the two episodes from the saved file, and the feed count stays at one.
        assertEquals(array("titles").length + 1, recycler().getAdapter().getItemCount());
        assertEquals("Episode Two", rowTitle(array("titles").length));
        assertEquals(1, server.count("/feed.xml"));
    }

    /** The broadcasts the app has sent with this action, oldest first. */
    List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        // Every broadcast the application sent, in recorded order.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                sent.add(intent);
        return sent;
    }

    String manager(String name) {
        // Builds a per-screen name: "broadcast.ERROR" on Audio93052 gives
        // com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.ERROR.
        return "com.pritetix.aghaniafra7islamiya." + screen + ".PlaylistManager." + name;
    }

    @Test
    public void aSavedPlaylistThatCantBeReadIsALoadingErrorAndTheFeedIsFetched() throws Exception {
        // An empty saved playlist file, which the manager cannot read.
        host.app.openFileOutput(screen + "_playlist.json", 0).close();
        open();
        // The first not-loaded broadcast carries the ERROR_LOADING status.
        assertEquals("ERROR_LOADING", sent(manager("broadcast.PLAYLIST_NOT_LOADED")).get(0)
                .getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void anExpansionAfterACancelIsReportedOnceAsCancelled() throws Exception {
        open();
        host.waitFor(() -> "SAVED".equals(playlistStatus()));
        // Each screen has its own manager service, named <screen>_PlaylistManager.
        Class<? extends Service> service = Class.forName("com.pritetix.aghaniafra7islamiya." + screen + "_PlaylistManager").asSubclass(Service.class);
        host.destroy(service);
        // The cancel is sent before the refresh, and the expansion that follows still ends as
        // CANCELLED_EXPANDING.
        host.app.startService(new Intent(manager("action.CANCEL"), null, host.app, service));
        menu(R.id.refresh);
        host.waitFor(() -> "CANCELLED_EXPANDING".equals(playlistStatus()));
        // The manager works through its requests in turn, so once this save is done the expansion is too.
        host.app.startService(new Intent(manager("action.SAVE"), null, host.app, service)
                .putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", screen + "_playlist.json"));
        host.waitFor(() -> "SAVED".equals(playlistStatus()));
        List<Intent> errors = sent(manager("broadcast.ERROR"));
        // Only one ERROR broadcast is sent, and it carries CANCELLED_EXPANDING.
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void aSaveLeftUnfinishedDoesNotHoldBackTheList() throws Exception {
        // Stores a SAVING status, as if an earlier save never finished.
        host.app.getSharedPreferences("com.pritetix.aghaniafra7islamiya." + screen + ".PlaylistManager", 0).edit()
                .putString("STATUS", "SAVING").commit();
        open();
        // The list still shows the feed's episodes.
        assertEquals("Episode One", rowTitle(array("titles").length - 1));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithItsSpinner() throws Exception {
        open();
        server.serve("/feed.xml", "application/rss+xml", feed("Episode One", "Episode Two", "Episode Three"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner is the refresh item's action view while the feed is being fetched.
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        // There are three episodes now, so titles.length + 2 rows.
        host.waitFor(() -> recycler().getAdapter().getItemCount() == array("titles").length + 2);
        layout();
        assertEquals("Episode Three", rowTitle(array("titles").length + 1));
        assertEquals(null, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void turnedWhileItsFeedIsExpandedItWaitsForThatExpansion() throws Exception {
        // The feed's second kilobyte comes a second after its first.
        server.serve("/feed.xml", "application/rss+xml", feed("Episode One", "Episode Two")
                .replace("<rss", "<!--" + new String(new char[2000]).replace('\0', ' ') + "--><rss"));
        server.pauseMillis = 1000;
        start();
        // Recreates while the manager is still expanding.
        host.waitFor(() -> "EXPANDING".equals(playlistStatus()));
        controller.recreate();
        activity = controller.get();
        layout();
        // The new activity shows the spinner for the expansion in progress.
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        host.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == array("titles").length + 1
                && ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView() == null);
        // A single fetch shows that the new activity did not start another one.
        assertEquals(1, server.count("/feed.xml"));
    }

    @Test
    public void aFeedThatCantBeFetchedEndsInTheExpandingError() throws Exception {
        server.serve("/feed.xml", 404, "text/html", new byte[0]);
        start();
        host.waitFor(() -> "ERROR_EXPANDING".equals(playlistStatus()));
        // The manager stores the status before it sends the error, so the spinner stops a little later.
        host.waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView() == null);
        // The error leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFeedEpisodePlaysLikeAnyTrack() throws Exception {
        open();
        int episode = array("titles").length - 1;
        tap(episode);
        assertEquals(PlaybackState.Playing, player().getState());
        assertEquals("Episode One", text(R.id.track_title));
        // The player plays the episode's enclosure url.
        assertEquals("http://localhost:" + port + "/media/episode1.mp3", player().getCurrentItem().url);
    }

    String status(int position) {
        return ((TextView) row(position).findViewById(R.id.list_item_status)).getText().toString();
    }

    File cached(String url) {
        // The path the cache gives this url.
        return new File(new AudioCacheMap().generatePath(url));
    }

    String remoteUrl() {
        // A RemoteFile row's files entry is its url, which is also the cache key.
        return array("files")[indexOf("RemoteFile")];
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception {
        open();
        int remote = indexOf("RemoteFile");
        assertEquals(activity.getString(R.string.row_remote), status(remote));
        pick(remote, R.string.audio_context_menu_download);
        host.waitFor(() -> cached(remoteUrl()).exists());
        // The cached copy matches the served file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/media/remote.mp3")), Files.readAllBytes(cached(remoteUrl()).toPath())));
        host.waitFor(() -> activity.getString(R.string.row_downloaded).equals(status(remote)));
        // With the server gone, playback still works because it comes from the file, not a stream.
        server.stop();
        tap(remote);
        assertEquals(PlaybackState.Playing, player().getState());
        assertFalse(player().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        open();
        int remote = indexOf("RemoteFile");
        pick(remote, R.string.audio_context_menu_download_and_play);
        // Playback starts on its own once the download ends.
        host.waitFor(() -> player().isPlaying());
        assertEquals(remote, playingIndex());
        // Not streaming: the player plays the downloaded file.
        assertFalse(player().isStreaming());
    }

    @Test
    public void aCancelledDownloadKeepsNoFile() throws Exception {
        open();
        int remote = indexOf("RemoteFile");
        // Slows the server so the download can be caught while it is running.
        server.pauseMillis = 300;
        pick(remote, R.string.audio_context_menu_download);
        // Both the row and the cache service must show the download in progress.
        host.waitFor(() -> activity.getString(R.string.row_downloading).equals(status(remote))
                && host.service(AudioCacheService.class).getState(remoteUrl()) == CacheItem.CacheState.DOWNLOADING);
        pick(remote, R.string.audio_context_menu_cancel_download);
        host.waitFor(() -> host.service(AudioCacheService.class).getState(remoteUrl()) == CacheItem.CacheState.CANCELLED);
        assertFalse(cached(remoteUrl()).exists());
        // No partial file is left in the cache folder.
        assertEquals(0, cached(remoteUrl()).getParentFile().list().length);
        assertEquals(activity.getString(R.string.row_remote), status(remote));
    }

    @Test
    public void aDeletedDownloadIsRemoteAgain() throws Exception {
        open();
        int remote = indexOf("RemoteFile");
        pick(remote, R.string.audio_context_menu_download);
        host.waitFor(() -> activity.getString(R.string.row_downloaded).equals(status(remote)));
        pick(remote, R.string.audio_context_menu_delete);
        // Deleting removes the file, and the row reads remote again.
        host.waitFor(() -> !cached(remoteUrl()).exists() && activity.getString(R.string.row_remote).equals(status(remote)));
    }

    @Test
    public void theCacheIndexIsReadBackWhenTheScreenOpensAgain() throws Exception {
        open();
        int remote = indexOf("RemoteFile");
        pick(remote, R.string.audio_context_menu_download);
        host.waitFor(() -> activity.getString(R.string.row_downloaded).equals(status(remote)));
        close();
        // Nothing uses the services any more, so they end; the cache index is saved.
        host.destroy(AudioService.class);
        host.destroy(AudioCacheService.class);
        // Waits for the cache index file <screen>_cache.dat in the app's files folder.
        host.waitFor(() -> new File(activity.getFilesDir(), screen + "_cache.dat").exists());
        // The index is read only after the rows are drawn.
        host.held = AudioCacheLoader.class;
        open();
        // Until the index is read, the downloaded row still shows remote.
        assertEquals(activity.getString(R.string.row_remote), status(remote));
        // Releasing the held loader lets the index be read, and the row then turns to downloaded.
        host.release();
        host.waitFor(() -> activity.getString(R.string.row_downloaded).equals(status(remote)));
    }

    @Test
    public void aFailedDownloadLeavesTheTrackRemote() throws Exception {
        open();
        int remote = indexOf("RemoteFile");
        server.stop();
        pick(remote, R.string.audio_context_menu_download);
        // With the server down, the cache service ends in ERROR.
        host.waitFor(() -> host.service(AudioCacheService.class).getState(remoteUrl()) == CacheItem.CacheState.ERROR);
        Intent error = sent("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ERROR").get(0);
        // The error broadcast names the url and carries some message.
        assertEquals(remoteUrl(), error.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILE"));
        assertNotNull(error.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE"));
        // No file is kept, and the row stays remote.
        assertFalse(cached(remoteUrl()).exists());
        assertEquals(activity.getString(R.string.row_remote), status(remote));
    }
}
