// Stand-in for TensorFlow Lite's native interpreter (see README): the JNI side of
// org.tensorflow.lite.Interpreter. It parses a .tflite model with Arm NN's TfLite parser and runs it
// on Arm NN's CpuRef backend. Float32 tensors only; inputs and outputs in the subgraph's order.
#include <jni.h>

#include <armnn/ArmNN.hpp>
#include <armnn/Version.hpp>
#include <armnnTfLiteParser/ITfLiteParser.hpp>

#include <memory>
#include <string>
#include <vector>

namespace {

struct Model {
    armnn::IRuntimePtr runtime{nullptr, &armnn::IRuntime::Destroy};
    armnn::NetworkId id = 0;
    std::vector<armnn::BindingPointInfo> inputs, outputs;
};

void checkFloat(const armnn::TensorInfo& info) {
    if (info.GetDataType() != armnn::DataType::Float32) {
        throw armnn::Exception("only float32 tensors are supported");
    }
}

void throwJava(JNIEnv* env, const char* message) {
    env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), message);
}

}  // namespace

extern "C" JNIEXPORT jstring JNICALL Java_org_tensorflow_lite_Interpreter_version(JNIEnv* env, jclass) {
    return env->NewStringUTF("Arm NN " ARMNN_VERSION);
}

extern "C" JNIEXPORT jlong JNICALL Java_org_tensorflow_lite_Interpreter_create(JNIEnv* env, jclass, jbyteArray bytes) {
    try {
        std::vector<uint8_t> content(env->GetArrayLength(bytes));
        env->GetByteArrayRegion(bytes, 0, content.size(), reinterpret_cast<jbyte*>(content.data()));
        auto parser = armnnTfLiteParser::ITfLiteParser::Create();
        armnn::INetworkPtr network = parser->CreateNetworkFromBinary(content);
        std::unique_ptr<Model> model(new Model());
        for (const auto& name : parser->GetSubgraphInputTensorNames(0)) {
            model->inputs.push_back(parser->GetNetworkInputBindingInfo(0, name));
            checkFloat(model->inputs.back().second);
        }
        for (const auto& name : parser->GetSubgraphOutputTensorNames(0)) {
            model->outputs.push_back(parser->GetNetworkOutputBindingInfo(0, name));
            checkFloat(model->outputs.back().second);
        }
        model->runtime = armnn::IRuntime::Create(armnn::IRuntime::CreationOptions());
        armnn::IOptimizedNetworkPtr optimized =
            armnn::Optimize(*network, {armnn::Compute::CpuRef}, model->runtime->GetDeviceSpec());
        if (!optimized) {
            throw armnn::Exception("Arm NN CpuRef cannot run this model");
        }
        std::string error;
        if (model->runtime->LoadNetwork(model->id, std::move(optimized), error) != armnn::Status::Success) {
            throw armnn::Exception(error);
        }
        return reinterpret_cast<jlong>(model.release());
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return 0;
    }
}

extern "C" JNIEXPORT jobjectArray JNICALL Java_org_tensorflow_lite_Interpreter_invoke(
        JNIEnv* env, jclass, jlong handle, jobjectArray inputs) {
    Model* model = reinterpret_cast<Model*>(handle);
    try {
        if (static_cast<size_t>(env->GetArrayLength(inputs)) != model->inputs.size()) {
            throw armnn::Exception("the model takes " + std::to_string(model->inputs.size()) + " inputs");
        }
        std::vector<std::vector<float>> in(model->inputs.size()), out(model->outputs.size());
        armnn::InputTensors inputTensors;
        armnn::OutputTensors outputTensors;
        for (size_t i = 0; i < in.size(); ++i) {
            const armnn::TensorInfo& info = model->inputs[i].second;
            jfloatArray values = static_cast<jfloatArray>(env->GetObjectArrayElement(inputs, i));
            if (static_cast<unsigned int>(env->GetArrayLength(values)) != info.GetNumElements()) {
                throw armnn::Exception("input " + std::to_string(i) + " needs " +
                                       std::to_string(info.GetNumElements()) + " floats");
            }
            in[i].resize(info.GetNumElements());
            env->GetFloatArrayRegion(values, 0, in[i].size(), in[i].data());
            inputTensors.emplace_back(model->inputs[i].first, armnn::ConstTensor(info, in[i].data()));
        }
        for (size_t i = 0; i < out.size(); ++i) {
            const armnn::TensorInfo& info = model->outputs[i].second;
            out[i].assign(info.GetNumElements(), 0.0f);
            outputTensors.emplace_back(model->outputs[i].first, armnn::Tensor(info, out[i].data()));
        }
        if (model->runtime->EnqueueWorkload(model->id, inputTensors, outputTensors) != armnn::Status::Success) {
            throw armnn::Exception("Arm NN failed to run the model");
        }
        jobjectArray result = env->NewObjectArray(out.size(), env->FindClass("[F"), nullptr);
        for (size_t i = 0; i < out.size(); ++i) {
            jfloatArray values = env->NewFloatArray(out[i].size());
            env->SetFloatArrayRegion(values, 0, out[i].size(), out[i].data());
            env->SetObjectArrayElement(result, i, values);
            env->DeleteLocalRef(values);
        }
        return result;
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return nullptr;
    }
}

extern "C" JNIEXPORT void JNICALL Java_org_tensorflow_lite_Interpreter_release(JNIEnv*, jclass, jlong handle) {
    Model* model = reinterpret_cast<Model*>(handle);
    model->runtime->UnloadNetwork(model->id);
    delete model;
}
