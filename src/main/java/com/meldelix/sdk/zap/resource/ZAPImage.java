/*
 * Turns two PNG images, held in the class as Base64 text, into BitmapDrawable objects for the on
 * and off states of a close button. Each public getter decodes its image at most once into a
 * static Bitmap cache through getBitmap, then wraps the cached bitmap with getDrawable. getBitmap
 * first checks isSupported and returns null on older platforms; getDrawable passes that null on,
 * so callers must accept a null drawable. Both caches are static, so every caller and context
 * shares the same decoded Bitmap objects, while each call gets its own drawable wrapper.
 */
package com.meldelix.sdk.zap.resource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

/**
 * ZAPImage is a helper class that provides image resources embedded as Base64 encoded PNG strings.
 */
public class ZAPImage {

    /**
     * Base64 text of the on-state PNG, decoded by getBitmap the first time
     * getCloseButtonOnDrawable finds its cache empty; the image is carried inside the class as a
     * string rather than read from a resource file.
     */
    private static final String CLOSE_BUTTON_ON_PNG = "iVBORw0KGgoAAAANSUhEUgAAAC0AAAAtCAYAAAA6GuKaAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYxIDY0LjE0MDk0OSwgMjAxMC8xMi8wNy0xMDo1NzowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNS4xIE1hY2ludG9zaCIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDowQkFDRTFFRUY4RkMxMUUxQkM4QUQ1MTBBNzA4REE3QiIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDowQkFDRTFFRkY4RkMxMUUxQkM4QUQ1MTBBNzA4REE3QiI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjBCQUNFMUVDRjhGQzExRTFCQzhBRDUxMEE3MDhEQTdCIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjBCQUNFMUVERjhGQzExRTFCQzhBRDUxMEE3MDhEQTdCIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+/oeouQAACopJREFUeNrUWVlMldsV3meAA4KCIw63CoqzFoc44RBQ0zoboyYq1aoxlaht9L70pU9NfDGGtPVBw0MbjTFxqFOjgkrwXg3OonidQEBRUVABGQXO0PVt9zpd5+85h+H2pTvZOXDO/+//29/+1rfW3r/N5/Op/7dm+xn32Ey3W/6W1/jEp9fyqX/zdYM1Wzeut1lAOs3fPsuErKD5Ozd1jwDu6ypwWxevtZvuoB5hvmvDd5GRkdF2u91ls9ki5U2Ex029lVqLARxpwHrM/+6uArd1gV1m1Wke7I6KinKNHDly9Lhx41JGjRo11el0DiXgsfJmr9fb6vF4Kt+/f190n1pFRcXzT58+1fAY1NvNJ2Tj7Qx4WycBOw2zWgoOhyMmPT09lfr6ESNGzOjRo0eCYT9s+/r1a21lZeWjW7du/fPMmTMXif1awzqD9xjg3u6Cthkg6C7zaZsyZcq0tWvX/m78+PHLDFvdau/evbt1/vz5Q/n5+bk0mRbzdasB7gkHPBRodoQIA8wZTS0jI+M3S5Ys2U0yGCgvbmhoUDU1Naq6ulrV19crucK0Cqp///6qX79+Kj4+XpHm5a2t9+7d+0d2dvZfP3z4UG1Y/2pYD8m4LQzDTsOwkx4cv3Pnzj/OnTt3i/leN9KpevHihSotLVVNTU3K7XYr0m8AaJKSioiIUBSoaujQoWr06NEqKSlJkfb915SXl+dlZWX96fXr18UCuDsU48FAM+AogCaCY3fv3v3nWbNmZQhtqtu3b6vHjx9rsAAGENwtgagngU9MCuCTk5PV7NmzVZ8+ffzXEeA7+/bt+8ObN29KjURaBHBfONBSEtFwh8zMzO/nz5+/hy+gyFdXrlxRr169UiQTDbgrDc9va2vTgBcsWKAnwK2srCxn796933/8+PGz0beWipVtexhZ+NLS0pYQ4EwRPOrUqVNaDgAMfYLBrnSAxr2fP39W586d06vFbfjw4YvWr1+fKWwVBDpslkAIBhoXOxISEpJWrlz5ezCOH798+aIuXbqkqqqqtEYBAPptaWnRn53pkFV7e7sfOO7Nzc3Vq8Ztzpw5v502bdocg8dlJmCXwO0icUiWo4jhlUOGDJmg8y5pEZKgxKA1yfrEJ01OAwGocAyTJ2tJuFwuDR7XA3hjY6MmA6SgkSTjyKEyKPh7G6Yj2G4ZuN3CutZz7969hy5btswfeE+ePNHLCIaZNbA0efJktWHDBkVZUT88FMMIVgAmy9Q6xiSga0wcwN++fatu3LjhB0K54NfkMtNFUnME82NmG9Kw00zn9ezZMxEXYPCCgoIAFwBrZH9q0aJFKjY2Vq1Zs0ZRstF+bdUvJgOPJq2quLg4lZKSolavXq3jgVcHwfzo0SNFXv1Npzabi6S5GDbPchVYAwogPSsaIIKYm8ezgg9jMH4IP6iurk4zyF5MWVIDxzLzNUg0AAyG+/bt63cPOBB7OjrGxoQBnNuwYcNSKRn1EeUDAw/QNH6EBSUR6LF8c3FxsWaLWUaHF4P9Y8eOqebmZn0dtL5u3To1YcIEDQD3IBNu2rRJf3K7ePGidg0OSB4T4EEQVhaN5DSEcsMvhQ0HMK1EUQRGhlEQ9MPfYJJZ5oGZRaTnoqIiDRxyYeDQ+NixYxXFhQY8YMCAAMAIaAo2PXE5Hp6B1YM7GYk4KcjHmFsjZPxJeTjMg/vSgH6bI6PXjEh34FQdExOjA/TIkSN+xuEOAL5t2zY1cOB/SpQLFy5oe8PvaMHG4+dxo2sHWgo3DdxpCUoYeTRbC5YQYHjwYA0gCgsLtUY52DAZdA7knJwcDZhKAg0uVMkMK4Qr+QF9I89h2fn4t0qS8YCUK4MlVMNyU42s5bF58+aA1H79+nV19uxZ1atXLz0eJheqWYstUQt5rZq27ufs1oInXOLAQ6B9VG6UkP6rFpk0aZKaPn26vqajBMTjBbHkgFrJKXfG+FIWJwgWgAglD7APlxg8eLDatWuXtjfOoJAFghVWB/YB5s6dO4r837+KvHoSKJKNWGmPXHjGabcW//SwOmJE2wEegMKd07Ts7NVwhx07dvgBA8DJkyfVwYMH/cEJ+SAwp06dqu/h++VYmCjigP3caPxjkGMJ/YVPnEfYKCFUkYXV4UcEFRwAoK3LCC/Gb2CYXQLfAzCs7cGDBxo4rtOeRSXA1q1bNXC4hFUSsE3onuodv8RpN1RhwHrEsUMAaHzpoGTymkrPCpYHbVy1RGQGwwMSExPVnj17tDS4oWw9ffq0DkiwBjkcOnTIzzjksn37dr0B4KIJHWOjIy7YdWhidTdv3vzJBKLHKg9mGd1D8mgtKSl5wEDADJYMGpVuggdLHwZg2mFrYJyMUJfQHlAzDpAsFRRNsEquFLGSWImZM2f6x6OKsog8u1Yc7nitmpbbeG9eXl4BtI0fsGQojsCutKTDhw+rq1ev6r+PHz+uTpw4oQGxdckEhK3ZgQMHNHCUBfv37/fLBtdhJSZOnKiZ5lOoy5cvX6fPZnGg45U+zf+0m9OidtqnlVEyyFm+fPk6/LBw4UJ1//59XaLy8uFhSOFPnz7VHs0bg2ANSQXX4HekaexaEOQsNcTOihUr/Nny2bNnRbcx0294WuWZiFUeHnFRC2WxXNLVe9bixo0bdU0Mi8PDARLZ69q1a1oOsgoM1gH87t27unbGeAwYY6HQoq0Wu087BfK/jHMwke5wgdjOm0liu4Q0eo59GxtQ+C0kgETBRQ7+l9VauI4AhQ/jb0gFoFetWqXS09P9q0LV448UgAUGT6sB7Qnm08x2u9m6o7dhxhRIP/CAqamp2jEQmNBkMCvsqCP4WM8gARsITjKVlZWlR48ePUzxVG/IaxbSCMjroc7vIugBvufPn5eOGTMmmYBqq4DFIWhQyGOpAVzWKsE6Awa7bG2wPrgIp32SYtVfqL18+fInQxqAN0mm+fzD0cGpk5Ok0Prw4cMS8uvvKPtpU0atTAW6GjRokAaNmjtY1rR2SGzp0qVqy5Ytel/Jrbq6+l1WVtbfqMy9awDDuRpFEAacpgY7rOEzB5SFKBSw5Ykh6/uOUvHGtLS0X8n0D12WlZVpF8HOg5Y4oCqElAAQWzGAhlPIRvcVZmdn/53GeGIA4xj4i5EGQLuthzWhjsX4pJSBx1PHuXPc4sWLF9DGdwXt4RKDnR4BcEAxE+SoDK22trYmPz//MiWl8+RIHwzIOiOLZqNpT2eOxaznecw4APcy3UXF0S9Ij/NmzJiRSuyNCFJ4hWwkpbfk+YWUPPLKy8uLDcAmw26jZDgY4HCgbWJDGWEOI3sw22YyUdh8YhNMS5+ckpIykv5PID+Ok+OSEzRTkFWTdMpoh1NCMnhBdlpuAEKvDaY3GXbbgum4K4fq8v2KywI+2nyH32JxMkQJB+9dIkWAk2l420kylIda6glDg8gFrYLZZkvm84R7jdGZdy4B5yJC6zyJKHlYKDegshAzgBiw7K2WrNfhe5fOvigKBp6PhCMt72TkqZVXFGNuAbxNyCCgivtfvCgK9ZZLMirBOiw7DVkieATjDNLdFbA/942tdQI2cT5hHVPW67I44ze23q4CcHbz5ZRPaFZOxtvBa2a5Qe32S/l/CzAAm9K8ZorgBVoAAAAASUVORK5CYII=";
    /**
     * Base64 text of the off-state PNG, read only when getCloseButtonOffDrawable finds
     * CLOSE_BUTTON_OFF_BITMAP still null.
     */
    private static final String CLOSE_BUTTON_OFF_PNG = "iVBORw0KGgoAAAANSUhEUgAAAC0AAAAtCAYAAAA6GuKaAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYxIDY0LjE0MDk0OSwgMjAxMC8xMi8wNy0xMDo1NzowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNS4xIE1hY2ludG9zaCIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpEQTY4QUQ0Q0VGOTUxMUUxOTk2Q0NBMzM4RTkzQzZGNyIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo1QjE3Njg5OEVGOTYxMUUxOTk2Q0NBMzM4RTkzQzZGNyI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOkRBNjhBRDRBRUY5NTExRTE5OTZDQ0EzMzhFOTNDNkY3IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOkRBNjhBRDRCRUY5NTExRTE5OTZDQ0EzMzhFOTNDNkY3Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+ZqysngAACzdJREFUeNrUWVdsVEkWrQ52u7HB2CSTbMIACyxhMUksmEWEBT5YI4FgGOLPkq2FD4IYsshhhBDZgPgaJKIIFiDCCiENIJLHhCWLKHIG49Bde05R9bb60QYbdj+2pKt+/UK9U6fuPfdWPY+UUvy/Nc93POPR5nUd2/dI6zfs+pWue0rVSLLnGwB7XCD9+li6BuQGbc4Vw0IWcFkW4GUFbUDSfLAYfa6Q5+Li4oI+ny/g9XpjXS8pDofDBR8+fMjXgGM1yJD+X1wW4KUF7WbVr19cHB8fH2jTpk2jjh07tmjXrl16bGxsKkAn2A8TcHFx8cMbN278npOTc/bSpUv/un///gvTB6xI/4Yt1/ki6NKyyxfEwxJhFf1+f80RI0b0P3r06M5Xr149IJuyFO3du3cvzp8/f2zGjBnjypUrVw99JbE/GAca0IR4vwe0R3fCziroFyT/Fe348eM78HCB/I529erV30aNGjUMs5WiyaDFabfzfot7GEWI0Sz7y5cvH5wzZ87gMWPG/ANukGLf/Pz5c/Hw4UNx584d8ezZM7qEcy0xMVGkpqaKWrVqiWrVqgm4j/1owf79+zdnZWWtuHXr1hPtGh+1yxh3KRVojw40w7IfL664bt26yQMGDBihz6sGPxWnTp0SZ8+eFa9fvxaFhYWiqKgoYgrhSiIQCIhgMCiaNm0q2rdvL1q0aCEQtM49ubm5R4YMGfJzXl7eNQu4UZlwaUAbwJyqABhO2LJly5y+ffv+ZG6Ab4o9e/aIY8eOCfi0iImJUSBoLiYV67RQKKQGBJUR6enpon///qJGjRrOfQB8euDAgVmXL1++qcHmu+SxRNC2SwQTEhICq1atmjh06NAJ5gZEvsjOzuZLFFhaWRoH8PHjRwV4+PDhagCmIUgPZGZmTrx79+5zuo7LVRzQvihuEaNZFlCIPtOmTftZnxPXrl0TS5cuVb+ccrLKTspiaioxIy9evBBnzpwRycnJom7duup89erVf4ArhjCLv2k8n8ngrFmzIpj2anBBMo2O0g4cOLCpYcOGf+TFp0+fivnz5wtEvUDEC4/Ho0CQNU45/3+tFRQUKMBmdvLz8wVmU0yZMkU0b95cnXv//v1ruMnf9+3b90/tGh90Agt/Ilo6KuF1BV/csGHD/mYAM8A2btwokBhUQHGKeY5+SpYIhv7K/yUZMiKZFNBnAhNIOAIqJF6+fCnWrFkjnjx5okCDkEQo1E8VKlRI0iTGaGwmyUXooWE6NiUlJXX8+PFO4EGXVdDRJfgyAnz79q2AZIvZs2eLtm3bqpfzvLnOX2MMVgKeO3cuXU4Ngixz4ATO2du2bZsDhLkAKtNWk2hAf6bHdubzjh07NgO+Voc3cPp37typ2OXUEARfiCkUI0eOFElJSWLy5MkiIyND+Smv817zy3PUaPpilSpVRNeuXcWkSZNUPPAeDoCyePjwYQGt/gTK6w1MmDChFw7LaUw+C2tEAaRGhQ5iWrdunWFGdfLkSXHz5k3ls4ZBvujRo0eKQTb66NSpUxVw+j7vI2Ammtq1ayuGa9as6agHFYgsm1lh3xzckSNHHDabNWvWAckoWTPtt4BH+LSKDgCuiyKosXmYyYNTb7SWRpZ27Nih2GNSYaOvT58+XXTu3FllSIJgJmTw8te01atXi+XLl6s4MH2amSFBnEU2SGJN5Ibmlgw7TPtddQYZSYPsVOYxmeSUkQl2biSL/5meUTCp43nz5qkAI3D6OFlkSl+wYIGoU6dOBOBNmzYpxTDuYfqjPX78WNy+fVs0adKE//0I8j/g8kF3PWK7h3J2yFclyFLQyByE3vFlw7TxVwJngNI13rx5ozokeAL/5ZdfRL169RzASFJi/fr16rpaCbj64zuoIPfu3XOe0cWUx8LntZk2A/CBgaBHiy6DkNNvOo/WCOLQoUPKN2fOnCmqVq0qKlasqMz0sXbtWgUYJUFEMeVuLA/M4HUSCmqw9srHWSrZjEcUJ0a23DWF3Tjdu3btUklm0aJFEal969atYtmyZaJy5cqqPw6upGYYd9XOPp1YItTDvZ6LQGemr6SkQebo+y1bthRISJ/VIt27dxd9+vRRM/a1BGTHjfZ1r2vx7QSivT7z4KGwNT1KQ0tyD3oRwTRo0EBNP+XNZFC6BbKakrrFixcrMKwMK1Wq9J9qTad+O8DtQYMQ+6UOTveceyE5r8AsKyz1AmRHJU92hjPMM3DS0tKUzxrAZJ6qMXr0aMc/WaswMHv16qUUwjBu98V3MLCZiExDun8aZVtCnZDWfoQHCeExblZZgxmMCkDW3NNILea1DRs2OCrB8wRMpTh48KACzvvYWALQtwmcqmS7HAdKfabfo95xPBOrobsabMiuq23QPOk7ffr0HdS1d417tGrVSrmIncFY/LAqw+JAuYZpCxcuFEuWLFF6TfXYu3evGDdunJOA6C4rV64U/fr1U0WTybDsm8YVjVEdDOwVyoeLOhBDbveQVt0awogLAPycAUJmOGVkwmQuvowrj/r16zuAyTBrbcoalYYMsi7BGlCgalNyZpSGRROl0rgJXYMzgQzo9Hfx4sXfkSNeupZdTpSaop+lINPXn5CRhoLNl2blDH+U8DcJ8MpQsUkUVBLZTV1HbSEBRiLo1HX+mmMar2F9yS0EibJAYrAS8eLci4FKKI8E++aVRYMGDZrNqgLGqays6/wYZyGhgXPvgYs21tAdV6xY8avpAZIme/ToIaHDEoGpQJtBgDUJRhUIXivJwKSEW0jUNuoYtYXTDwdx7tw5Z3vhxIkTZxG8vYGDtUeq3l5Q1Z4BbZJKUI+II0tv3LjxcET6Q9MRlkYSAadeiABVBv+TqIcV6wiirxoHTdbN8wTM/4gNBzBcsBAszwKGNjAWbil6o0ilcUcerVqaI6qtR/hn1L1rqJWmw+3btyuABigZ/hbjs/BpiQCXqBQJ1AGNxcBhDK4H3t8KRllK1u7r1XkkYq/Or4tuw3YbThEU4Ki9M4S1m0T1pSKZL4YilMnIrHkWJaqEnDp9Y8F8o1GjRkNwvT2siWa5vF2aurfFDNsVLN/ugOTxI+rcCzbwCxcuyN69e0uohAJAlyGIkgwSqFzDyBakTe7evTtimwyJ6lGXLl0mcoZhLWFpep8vzlojfraX57F8O0kHAB/uBOAjsE48Y78E6iI3b94se/bsKZF6ZZT95s+MQYjaWz548CACMGro+wA8Bff8RStGPT3j8VZR98XNGrOVG9RTQ5+KRyDVgvQNGTx4cA87/TPRIBkJRLxaeVy/fl1puakrqPFYCYlOnTpxVaSyrN3w3PmsrKxN6OOS3lXiNvBrvXVQYG0Df3HX1KdBE3BVGDMIt4E6w/ogNa/Iy8u7HW0nlAGFRBFhGEDUXVOk6OcoY39FYP6IfrvA2sEacc9GC0LAzfLXdk19LsYTtK/TAiiOaiMZZGRmZnZIT0+v/7U9Zbth+XY/JyfnfHZ29pHc3NxrmtH3mt13LoZD7k32L4H2WAtKkzHLafBG6OO4+OQiGFP/Q7du3RogWVRDdks07NBFkP4/IMieIBPeQhF1HW5w9cqVK7c1QK4I3mp7r/fuCq39O1nWzxce1/eVgAt8UJ+L+VRSJCRCv/ndJdZaAcFjwigxivKRwt/g+K0G9FGzaZg17Ba5K7pv/eYSsS+igQatQcRp5mPcC1C7ENOADGDbCjS7UQuj7/lQFA282RKOtc75XbtWBkCx9VGoSIMstD4ShaJ8X/yvfZLzuLYcvC6wPtdKw67VQxbjBmRxacF+z8dPEeXjp72j6YvyFVi69pnDLp8N/6+/2Jb0mVmU8jOz+5PzN31m/rcAAwAkhgEQKSwmhwAAAABJRU5ErkJggg==";

    /**
     * Cache for the decoded off-state image; it stays null until a decode returns a bitmap, and
     * because it is static every later call reuses that one Bitmap whatever Context is passed in.
     */
    private static Bitmap CLOSE_BUTTON_OFF_BITMAP;
    /**
     * Cache for the decoded on-state image, filled and shared the same way as the off-state cache
     * but separate from it, so requesting one image never decodes the other.
     */
    private static Bitmap CLOSE_BUTTON_ON_BITMAP;

    /**
     * Retrieve a BitmapDrawable for the Base64 off-state close button image
     * @param context Application context
     * @return BitmapDrawable representing the Base64 png for the off-state close button
     */
    public static BitmapDrawable getCloseButtonOffDrawable(Context context) {
        // Lazy decode: the first call pays for Base64 and PNG decoding, and later calls skip it
        // while the field is non-null. When getBitmap returns null on an unsupported platform, the
        // field stays null and each later call tries again, getting null each time.
        if (CLOSE_BUTTON_OFF_BITMAP == null) {
            // The result may be null, and it is stored before the null check in getDrawable, so
            // the cache holds whatever getBitmap produced.
            CLOSE_BUTTON_OFF_BITMAP = getBitmap(CLOSE_BUTTON_OFF_PNG);
        }
        // Wraps the shared cached bitmap in a new drawable; the Context only supplies the
        // Resources used for density scaling and is not kept in a static field.
        return getDrawable(context, CLOSE_BUTTON_OFF_BITMAP);
    }

    /**
     * Retrieve a BitmapDrawable for the Base64 on-state close button Image
     * @param context Application context
     * @return BitmapDrawable representing the Base64 png for the on-state close button
     */
    public static BitmapDrawable getCloseButtonOnDrawable(Context context) {
        // Same lazy pattern as the off-state getter, but tied to CLOSE_BUTTON_ON_BITMAP, so each
        // state is decoded at most once per loaded class when decoding succeeds.
        if (CLOSE_BUTTON_ON_BITMAP == null) {
            // Decodes CLOSE_BUTTON_ON_PNG; on a platform that fails isSupported this stores null
            // and the next call repeats the attempt.
            CLOSE_BUTTON_ON_BITMAP = getBitmap(CLOSE_BUTTON_ON_PNG);
        }
        // Returns null when the cache is still null, because getDrawable checks for that before
        // building anything.
        return getDrawable(context, CLOSE_BUTTON_ON_BITMAP);
    }

    /**
     * Checks whether the device runs Android 2.2 (API-level 8) or greater
     * @return True if the device supports at least API-level 8
     */
    public static boolean isSupported() {
        // Compares the running platform's SDK_INT with the FROYO constant (API level 8): a device
        // at level 7 gives false, and level 8 or any later level gives true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

    }

    /**
     * Converts a Base64 encoded PNG String into a Bitmap
     * @param base64String A Base64 encoded String
     * @return A Bitmap representing the Base64 data, or null if the device is not supported
     */
    @SuppressLint("NewApi")
    protected static Bitmap getBitmap(String base64String) {

        // android.util.Base64 only exists from API level 8 on, so this check must come before the
        // decode call; the SuppressLint annotation above only quiets the lint warning and does not
        // change this runtime check.
        if (!isSupported()) {
            // Returning null here rather than throwing lets both public getters fall through to
            // getDrawable, which turns the null into a null drawable.
            return null;
        }

        // Declared apart from its assignment; it receives the BitmapFactory result below and is
        // the object the callers store in their static cache.
        Bitmap bitmap;

        // Decode the Base64 Encoded data into a Byte Array
        byte[] imgData = Base64.decode(base64String, Base64.DEFAULT);

        // Parse the Byte Array Data into a Bitmap object
        bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

        // Use the default (mdpi) density
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        // The density set above stays on this Bitmap object, so every drawable later built from
        // the cache treats it as a 160 dpi image. On a 320 dpi screen the drawable reports an
        // intrinsic size twice the bitmap's pixel size, and on a 240 dpi screen one and a half
        // times that size.
        return bitmap;
    }

    /**
     * Generates a BitmapDrawable from a Bitmap object
     * @param context The Application context
     * @param bitmap A Bitmap object to be converted into a BitmapDrawable
     * @return A BitmapDrawable for the given Bitmap object, or null if the bitmap is null
     */
    protected static BitmapDrawable getDrawable(Context context, Bitmap bitmap) {
        // This branch catches the null that getBitmap returns below API level 8, so the public
        // getters return null there instead of failing when the BitmapDrawable is built.
        if (bitmap == null) {
            // No drawable is made, and the caller's cache field is left unchanged by this method.
            return null;
        }

        // Using the constructor that takes Resources lets the drawable scale from the bitmap's
        // default density to the screen's density. A new wrapper is built on every call, but all
        // of them share the same cached Bitmap, so its pixels are decoded once and not copied per
        // call.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

}
