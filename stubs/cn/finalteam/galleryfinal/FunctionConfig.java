// Stands for GalleryFinal's opening settings; this picker offers a camera entry and a pick limit, not edit, crop, rotate or preview.
package cn.finalteam.galleryfinal;

public class FunctionConfig {

    private final boolean enableCamera;
    private final int mutiSelectMaxSize;

    private FunctionConfig(Builder builder) {
        enableCamera = builder.enableCamera;
        mutiSelectMaxSize = builder.mutiSelectMaxSize;
    }

    public boolean isCamera() {
        return enableCamera;
    }

    public int getMaxSize() {
        return mutiSelectMaxSize;
    }

    public static class Builder {
        private boolean enableCamera;
        private int mutiSelectMaxSize = 9;

        public Builder setEnableCamera(boolean enable) {
            enableCamera = enable;
            return this;
        }

        /**
         * Edit, crop, rotate, square crop and preview settings are dropped in this stub;
         * GalleryFinal's builder stores each one for its picker.
         */
        public Builder setEnableEdit(boolean enable) {
            return this;
        }

        public Builder setEnableCrop(boolean enable) {
            return this;
        }

        public Builder setEnableRotate(boolean enable) {
            return this;
        }

        public Builder setCropSquare(boolean square) {
            return this;
        }

        public Builder setEnablePreview(boolean enable) {
            return this;
        }

        public Builder setMutiSelectMaxSize(int size) {
            mutiSelectMaxSize = size;
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(this);
        }
    }
}
