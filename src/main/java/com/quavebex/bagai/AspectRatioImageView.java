/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, using XML attributes read once in
 * the constructor. onMeasure first shrinks the usable space to a fraction of a chosen ancestor's
 * size. It then derives the free side, or both sides, from the drawable's intrinsic size and
 * passes exact specs to ImageView's own measuring. With no drawable, no fixed side or a
 * non-positive intrinsic size, it measures as a plain ImageView.
 */
package com.quavebex.bagai;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
   /**
    * When true, the width spec is kept and the height is derived from it.
    */
   private final boolean fixWidthToRatio;

   /**
    * When true, the width is derived from the height; with both flags set, the drawable is fitted
    * inside the box.
    */
   private final boolean fixHeightToRatio;

   /**
    * Id of the ancestor whose size, times the ratios, caps the available space; -1 (the default)
    * turns the cap off.
    */
   private final int parentViewId;

   /**
    * The ancestor cap runs only if this or heightRatio differs from 1.
    */
   private final double widthRatio;

   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);

      // Attributes absent from the XML fall back to the defaults below: no fixed side, no ancestor
      // and ratios of 1.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // bit 1 fixes the width, bit 2 fixes the height
      this.fixWidthToRatio = (a.getInt(R.styleable.AspectRatioImageView_fixToRatio, 0) & 1) == 1;
      this.fixHeightToRatio = (a.getInt(R.styleable.AspectRatioImageView_fixToRatio, 0) & 2) == 2;

      this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);

      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      int paddedWidth = getPaddingLeft() + getPaddingRight();
      int paddedHeight = getPaddingTop() + getPaddingBottom();

      // Space inside the padding; it goes negative when the padding exceeds the offered size,
      // which is why the two-sided fit takes absolute values.
      double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
      double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;

      // Walks up the parent chain to the first view with the given id; if none matches, the
      // offered space is kept.
      if (this.parentViewId != -1 && (this.widthRatio != 1d || this.heightRatio != 1d))
      {
         ViewParent p = getParent();
         while (p instanceof View)
         {
            View view = (View) p;

            if (view.getId() == parentViewId)
            {
               ViewGroup.LayoutParams params = view.getLayoutParams();
               if (params != null)
               {
                  // the parent view's width or height can be MATCH_PARENT or an absolute value
                  // so we need to check if it is greater than 0 and if not (0 or -1), use measured size
                  double relWidth = (params.width > 0) ? params.width : view.getMeasuredWidth();
                  // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give 480. An
                  // offered 600 drops to 480, but an offered 400 is kept, since the cap only
                  // shrinks.
                  double thisWidth = relWidth * this.widthRatio - paddedWidth;

                  double relativeHeight = (params.height > 0) ? params.height : view.getMeasuredHeight();
                  double thisHeight = relativeHeight * this.heightRatio - paddedHeight;

                  // A non-positive result, as from an ancestor measured at 0, leaves the space
                  // unchanged.
                  if (thisWidth > 0d && availableWidth > thisWidth)
                  {
                     availableWidth = thisWidth;
                  }
                  if (thisHeight > 0d && availableHeight > thisHeight)
                  {
                     availableHeight = thisHeight;
                  }
               }
               break;
            }
            p = view.getParent();
         }
      }

      Drawable d = getDrawable();

      if (d == null)
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
      {
         if (this.fixWidthToRatio && this.fixHeightToRatio)
         {
            //image width - in pixels
            double imageWidth = d.getIntrinsicWidth();
            //image height - in pixels
            double imageHeight = d.getIntrinsicHeight();

            if (imageWidth <= 0d || imageHeight <= 0d)
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
               // The smaller scale makes the image fit both ways. Example: a 200x100 image in
               // 400x400 space gives scales 2 and 4, so 2 is used and the view becomes 400x200
               // plus padding.
               double sizeScale = Math.min(Math.abs(availableWidth / imageWidth), Math.abs(availableHeight / imageHeight));

               // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added back
               // because the spec covers the whole view.
               super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (imageWidth * sizeScale + 0.5)) + paddedWidth, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(((int) (imageHeight * sizeScale + 0.5)) + paddedHeight, MeasureSpec.EXACTLY));
            }
         }
         else if (this.fixWidthToRatio)
         {
            //image width - in pixels
            double imageWidth = d.getIntrinsicWidth();
            //image height - in pixels
            if (imageWidth > 0d)
            {
               double imageHeight = d.getIntrinsicHeight();

               //new image height
               double thisHeight = availableWidth * imageHeight / imageWidth;

               // Height follows the image ratio of the available width, e.g. 300 px across a
               // 600x400 image gives 200 px plus padding.
               super.onMeasure(widthMeasureSpec,
                               MeasureSpec.makeMeasureSpec(((int) (thisHeight + 0.5)) + paddedHeight, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (this.fixHeightToRatio)
         {
            //image height - in pixels
            double imageHeight = d.getIntrinsicHeight();
            //image width - in pixels
            if (imageHeight > 0d)
            {
               double imageWidth = d.getIntrinsicWidth();

               //new image width
               double thisWidth = availableHeight * imageWidth / imageHeight;

               // Mirror of the width case: the width is availableHeight times the image's
               // width-to-height ratio.
               super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (thisWidth + 0.5)) + paddedWidth, MeasureSpec.EXACTLY),
                               heightMeasureSpec);
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
   }
}
