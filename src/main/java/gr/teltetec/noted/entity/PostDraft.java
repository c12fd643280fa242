package gr.teltetec.noted.entity;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Utility class for encapsulating the necessary properties for building a note.
 */
public class PostDraft {
  /**
   * Every field is final and set once. The hashTags list is stored as the same reference that was
   * passed in, so later changes by the caller show through.
   */
  public final boolean enableViewClass;
  @Nullable public final String content;
  @Nullable public final Uri imageUri;
  @Nullable public final List<String> hashTags;

  /**
   * Constructor.
   *
   * @param content the note's content.
   * @param imageUri the note's image.
   */
  public PostDraft(@Nullable String content, @Nullable Uri imageUri, boolean enableViewClass,
      @Nullable List<String> hashTags) {
    this.content = content;
    this.imageUri = imageUri;
    this.enableViewClass = enableViewClass;
    this.hashTags = hashTags;
  }
}
