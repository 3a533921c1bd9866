// Stand-in for cafe.adriel AndroidAudioConverter (not served): the result of AndroidAudioConverter.load.
package cafe.adriel.androidaudioconverter.callback;

public interface ILoadCallback {
    void onSuccess();

    void onFailure(Exception error);
}
