package app.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import textresult.TextBlockResult
import textresult.TextElementResult
import textresult.TextLineResult
import textresult.TextResult
import image.ImageLoader
import kotlinx.coroutines.tasks.asDeferred
import reader.ReaderCallback
import reader.CropRect
import reader.Reader
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import types.ReaderFormat

/**
 * TextRecognitionReader: reconhecedor de OCR baseado em Google ML Kit Text Recognition.
 *
 * Esta classe encapsula a criação e uso do cliente ML Kit e fornece métodos para
 * reconhecer texto a partir de diferentes origens (InputImage, Bitmap, Map).
 * Implementa [Reader] para uso em pipelines de leitura genéricas.
 *
 * Implementação utilizando Google ML Kit Text Recognition
 *
 */
class TextRecognitionReader(private val context: Context) : Reader {
	override val type: ReaderFormat = ReaderFormat.TEXT_RECOGNITION
	/**
	 * One client, built on first use, serves every suspend call; each async call builds its own and
	 * closes it after its outcome.
	 */
	private val mlkitClient: TextRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
	override var callback: ReaderCallback? = null
	override var cropRect: CropRect? = null

	/**
	 * Null corner points stay null; otherwise they are copied into a new list.
	 */
	private fun Array<Point>?.toPointList(): ArrayList<Point>? {
		if (this == null) {
			return null
		}

		return ArrayList(this.toList())
	}

	/**
	 * All blocks go into one TextResult, so the returned list always holds exactly one entry, even
	 * when no text is found.
	 */
	private fun Text.buildResults(inputImage: InputImage): ArrayList<ScanResult> {
		val result = TextResult()
		result.text = text
		val blockList = ArrayList<TextBlockResult>(textBlocks.size)
		for (element in textBlocks) {
			val block = TextBlockResult()
			block.text = element.text
			block.boundingBox = element.boundingBox
			block.recognizedLanguage = element.recognizedLanguage
			block.cornerPoints = element.cornerPoints.toPointList()
			val lineList = ArrayList<TextLineResult>(element.lines.size)
			for (line in element.lines) {
				val textLine = TextLineResult()
				textLine.text = line.text
				textLine.boundingBox = line.boundingBox
				textLine.cornerPoints = line.cornerPoints.toPointList()
				val elementList = ArrayList<TextElementResult>(line.elements.size)
				for (lineElement in line.elements) {
					val textElement = TextElementResult()
					textElement.text = lineElement.text
					textElement.boundingBox = lineElement.boundingBox
					textElement.cornerPoints = lineElement.cornerPoints.toPointList()
					textElement.recognizedLanguage = lineElement.recognizedLanguage
					elementList.add(textElement)
				}
				textLine.elements = elementList
				lineList.add(textLine)
			}
			block.lines = lineList
			blockList.add(block)
		}
		result.blocks = blockList
		return arrayListOf(result)
	}


	/**
	 * Reconhece texto a partir de um [Bitmap] de forma assíncrona.
	 *
	 * @param bitmap [Bitmap] a ser processado.
	 * @param callback Callback chamado quando o texto for extraído.
	 */
	private fun recognizeBitmap(bitmap: Bitmap, callback: ResultListener) {
		// Rotation 0 treats the bitmap as already upright.
		val inputImage = InputImage.fromBitmap(bitmap, 0)
		recognizeInputImage(inputImage, callback)
	}


	/**
	 * Reconhece texto a partir de um [Bitmap] de forma suspensa (suspend).
	 *
	 * Retorna os resultados extraídos.
	 */
	private suspend fun recognizeBitmapSuspend(bitmap: Bitmap): ArrayList<ScanResult> {
		val inputImage = InputImage.fromBitmap(bitmap, 0)
		return processInputImageSync(inputImage)
	}

	/**
	 * Processa um [InputImage] de forma assíncrona.
	 *
	 * @param inputImage [InputImage] a ser processado.
	 * @param callback Callback chamado quando o texto for extraído.
	 */
	private fun recognizeInputImage(inputImage: InputImage, callback: ResultListener) {
		val mlkitClient = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
		mlkitClient.process(inputImage)
			.addOnSuccessListener (fun(visionText: Text) {
				// Results reach the callback before this call's client is closed.
				callback.onResult(visionText.buildResults(inputImage))

				// Close errors are swallowed so they never reach the caller after the result was
				// delivered.
				try {
					mlkitClient.close()
				} catch (e: Exception) {}
			})
			.addOnFailureListener (fun(error: Exception) {
				// Failure is reported first, then the client is closed as on success.
				callback.onError(error)
				try {
					mlkitClient.close()
				} catch (e: Exception) {}
			})
			.addOnCanceledListener (fun() {
				// Cancellation also closes this call's client, so every outcome ends with it closed.
				callback.onCancelled()

				try {
					mlkitClient.close()
				} catch (e: Exception) {}
			})
	}

	/**
	 * Processa um [InputImage] de forma suspensa (suspend).
	 */
	private suspend fun processInputImageSync(inputImage: InputImage): ArrayList<ScanResult> {
		val task = mlkitClient.process(inputImage)
		// If the task fails, await throws its exception. This path never closes the client.
		val result = task.asDeferred().await() // suspende sem bloquear a thread

		return result.buildResults(inputImage)
	}

	/**
	 * Processa dados de imagem (Map) de forma assíncrona.
	 *
	 * @param imageData Map com os dados da imagem.
	 * @param callback Callback chamado quando o texto for extraído.
	 */
	@Throws(Exception::class)
	private fun recognizeMapImageData(imageData: Map<String, Any>, callback: ResultListener) {
		// A null from the loader throws here, to the caller, before any callback is attached.
		val image = ImageLoader.toInputImage(imageData, this.context) ?: throw Exception("Imagem inválida!")
		recognizeInputImage(image, callback)
	}

	/**
	 * Processa dados de imagem (Map) de forma suspensa (suspend).
	 *
	 * Retorna os resultados extraídos; lança exceção se a imagem for inválida.
	 */
	@Throws(Exception::class)
	private suspend fun recognizeMapImageDataSuspend(imageData: Map<String, Any>): ArrayList<ScanResult> {
		val image = ImageLoader.toInputImage(imageData, this.context) ?: throw Exception("Imagem inválida!")
		return processInputImageSync(image)
	}

	/*
	* Reconhece texto de uma imagem de forma suspensa (suspend).
	 */
	@Throws(Exception::class)
	override suspend fun scan(image: ScanInput): ArrayList<ScanResult> {
		// The when is used as a value, so it must cover every InputType.
		return when (image.type) {
			// Data is cast by the declared type without checks, so a mismatch throws
			// ClassCastException.
			InputType.MLKIT_INPUT_IMAGE -> processInputImageSync(inputImage = image.data as InputImage)
			InputType.BITMAP -> recognizeBitmapSuspend(bitmap = image.data as Bitmap)
			InputType.MAP_IMAGE_DATA -> recognizeMapImageDataSuspend(imageData = image.data as Map<String, Any>)
		}
	}

	/**
	 * Processa uma imagem de forma assíncrona.
	 *
	 * @param image [ScanInput] a ser processado.
	 * @param callback Callback chamado quando o texto for extraído.
	 */
	@Throws(Exception::class)
	override fun scan(image: ScanInput, callback: ResultListener) {
		when (image.type) {
			// Exceptions from casts or image loading are thrown here, not passed to the callback.
			InputType.MLKIT_INPUT_IMAGE -> recognizeInputImage(inputImage = image.data as InputImage, callback)
			InputType.BITMAP -> recognizeBitmap(bitmap = image.data as Bitmap, callback)
			InputType.MAP_IMAGE_DATA -> recognizeMapImageData(imageData = image.data as Map<String, Any>, callback)
		}
	}

	/**
	 * Retorna o cliente ML Kit interno.
	 *
	 * @return Instância de [TextRecognizer].
	 */
	fun getTextRecognizer(): TextRecognizer {
		return this.mlkitClient
	}
}
