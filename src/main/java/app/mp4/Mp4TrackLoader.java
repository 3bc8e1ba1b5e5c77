/*
 * Reads an MP4 source into a TrackCollection: each track box of the movie box becomes an
 * EncryptedTrack or PlainTrack, and the movie header's matrix is copied onto the collection.
 * loadTracksFromPath builds a b_2 from a File and passes it to loadTracks.
 */
package app.mp4;

import boxpath.BoxPaths;

import container.Mp4Container;

import movie.EncryptedTrack;
import movie.PlainTrack;
import movie.TrackCollection;

import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.a_2;
import com.googlecode.mp4parser.b_2;

import java.io.File;
import java.io.IOException;

public class Mp4TrackLoader {
    public static TrackCollection loadTracks(a_2 dataSource)
            throws IOException {
        Mp4Container container = new Mp4Container(dataSource);
        TrackCollection ret = new TrackCollection();
        for (TrackBox track : container.getMovieBox().getBoxes(TrackBox.class)) {
            // The lookup follows the sample description down to the scheme type box; tracks
            // without one resolve to null and are added as plain.
            SchemeTypeBox schm = (SchemeTypeBox) BoxPaths.resolve(track, "mdia[0]/minf[0]/stbl[0]/stsd[0]/enc.[0]/sinf[0]/schm[0]");
            if (schm != null && (schm.getSchemeType().equals("cenc") || schm.getSchemeType().equals("cbc1"))) {
                // Track names join the source's string form and the track id, e.g. source text S
                // and id 2 give S[2].
                ret.addTrack(new EncryptedTrack(dataSource.toString() + "[" + track.getTrackHeaderBox().getTrackId() + "]", track));
            } else {
                ret.addTrack(new PlainTrack(dataSource.toString() + "[" + track.getTrackHeaderBox().getTrackId() + "]", track));
            }
        }

        ret.setMatrix(container.getMovieBox().getMovieHeaderBox().getMatrix());
        return ret;
    }

    public static TrackCollection loadTracksFromPath(String filePath)
            throws IOException {
        return loadTracks(new b_2(new File(filePath)));
    }
}
