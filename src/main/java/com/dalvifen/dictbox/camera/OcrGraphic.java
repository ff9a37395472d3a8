package com.dalvifen.dictbox.camera;

/** A graphic drawn over the camera preview of the text screen. */
public abstract class OcrGraphic extends GraphicOverlay.Graphic {
    public OcrGraphic(GraphicOverlay<?> overlay) {
        super(overlay);
    }
}
